/*
 * Writes admin backup snapshots and security audit logs to Firestore and deletes backup snapshots.
 * Each suspend method first checks that Firestore was obtained and that a verified director is
 * signed in, and only then touches the network. Input fields are trimmed, bounded and defaulted
 * before being stored. Every outcome comes back as a Result rather than a thrown exception; only
 * coroutine cancellation escapes.
 */
package com.example.data.remote

import com.example.data.local.BackupSnapshotEntity
import com.example.data.local.SecurityAuditLogEntity
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class FirestorePlatformSync {
    // Null when Firestore could not be obtained; every write then fails early.
    private val db: FirebaseFirestore? = try {
        FirebaseFirestore.getInstance()
    } catch (e: Exception) {
        null
    }

    suspend fun syncBackupSnapshot(snapshot: BackupSnapshotEntity): Result<Unit> {
        // Failing guards return early, so no Firestore call is made without a database instance
        // and a verified user.
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
        if (uid == null || !isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        // The same safe id names the written document and builds the path passed to error
        // handling, so error reports point at the document actually touched.
        val safeId = sanitizeDocId(snapshot.id, "BCK")
        val path = "admin_backups/$safeId"
        return try {
            // Numbers are clamped into ranges, so a totalRecords of -5 is stored as 0. A checksum
            // "ab" is padded to "ab00", and one longer than 128 characters is cut. rawDataJson is
            // cut to 4000 characters but not trimmed.
            val payload = mapOf(
                "userId" to uid,
                "createdAtDisplay" to snapshot.createdAt.trim().ifBlank { "Hoy" }.take(80),
                "totalRecords" to snapshot.totalRecords.coerceIn(0, 100_000_000),
                "sizeKb" to snapshot.sizeKb.coerceIn(0.0, 1e7),
                "checksum" to snapshot.checksum.trim().padEnd(4, '0').take(128),
                "status" to snapshot.status.trim().ifBlank { "ENCRIPTADO_AES256" }.take(60),
                "description" to snapshot.description.trim().take(500),
                "rawDataJson" to snapshot.rawDataJson.take(4000),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set without merge replaces the whole document, so createdAt gets a fresh server
            // timestamp on every re-sync of the same id.
            firestore.collection("admin_backups").document(safeId).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported with its operation and path, and then the original exception
            // is returned to the caller.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteBackupSnapshot(id: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // Deletion needs no uid because nothing is written with it, so only the verification check
        // gates it.
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeId = sanitizeDocId(id, "BCK")
        val path = "admin_backups/$safeId"
        return try {
            firestore.collection("admin_backups").document(safeId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun syncSecurityAuditLog(log: SecurityAuditLogEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
        if (uid == null || !isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeId = sanitizeDocId(log.id, "SEC")
        val path = "admin_security_logs/$safeId"
        // Uppercasing with Locale.ROOT gives the same result on every device locale. For example,
        // "info" always becomes "INFO", which then matches the allowed set.
        return try {
            // Unknown severities fall back to INFO.
            val safeSeverity = log.severity.uppercase(Locale.ROOT)
                .takeIf { it in setOf("INFO", "WARNING", "SECURITY_ALERT") } ?: "INFO"
            // Blank text fields get fixed defaults instead of empty strings. details is only
            // trimmed and cut to 1500 characters, so it may be stored empty.
            val payload = mapOf(
                "userId" to uid,
                "timestampDisplay" to log.timestamp.trim().ifBlank { "Hoy" }.take(80),
                "actionType" to log.actionType.trim().ifBlank { "AUDIT" }.take(80),
                "actor" to log.actor.trim().ifBlank { "director@mail.example" }.take(150),
                "ipAddress" to log.ipAddress.trim().ifBlank { "127.0.0.1" }.take(80),
                "details" to log.details.trim().take(1500),
                "severity" to safeSeverity,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            firestore.collection("admin_security_logs").document(safeId).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This is reported as CREATE even when an existing log document is being overwritten.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }
}
