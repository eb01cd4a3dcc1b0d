/*
 * Mirrors a notification into the signed-in user's Firestore notifications collection. It reads
 * the document once to choose between updating its read flag and writing a full record with
 * defaults, and reports every outcome as a Result.
 */
package com.example.data.remote

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CloudSyncRepository {
    /**
     * Both clients are nullable, so each call returns a failure Result instead of throwing when
     * one is missing.
     */
    private val db: FirebaseFirestore? = runCatching { FirebaseFirestore.getInstance() }.getOrNull()
    private val auth: FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }.getOrNull()

    // Creates the user's notification document, or only updates its read flag if it already exists.
    suspend fun syncUserNotification(
        notifId: String,
        title: String,
        message: String,
        type: String,
        targetRole: String,
        isRead: Boolean
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // With no signed-in user there is no uid to build the path, so the call fails before any
        // network access.
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(notifId, "notif")
        val path = "users/$uid/notifications/$safeId"
        return try {
            val docRef = firestore.collection("users").document(uid).collection("notifications").document(safeId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                docRef.update(
                    mapOf(
                        "read" to isRead,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Each text is trimmed, given a default when blank, then capped, so a
                // 200-character title is stored as its first 140.
                val payload = mapOf(
                    "userId" to uid,
                    "title" to title.trim().ifBlank { "Aviso SOLUHOGAR" }.take(140),
                    "message" to message.trim().ifBlank { "Actualización de servicio" }.take(1000),
                    "type" to type.trim().ifBlank { "SYSTEM" }.take(40),
                    "targetRole" to targetRole.trim().ifBlank { "ALL" }.take(30),
                    "read" to isRead,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than returning a failure
            // Result.
            throw e
        } catch (e: Exception) {
            // Failures from both the update and the create branch are reported as CREATE with the
            // same path.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

}
