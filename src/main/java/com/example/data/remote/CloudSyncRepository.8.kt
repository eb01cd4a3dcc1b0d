/*
 * Marks a signed-in user's Firestore notifications as read, either one document or all unread
 * ones, and reports the outcome as a Result rather than throwing. Both methods check the Firestore
 * and auth handles first, write "read" plus a server timestamp, and pass failures to
 * handleFirestoreError before returning them.
 */
package com.example.data.remote

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class CloudSyncRepository {
    /**
     * Both handles are nullable. Each method returns a failure Result when one is null instead of
     * throwing.
     */
    private val db: FirebaseFirestore? = firestore()
    private val auth: FirebaseAuth? = firebaseAuth()

    suspend fun markCloudNotificationRead(notifId: String): Result<Unit> {
        val f = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val a = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // A missing current user gives the same failure as a missing auth handle, so callers
        // cannot tell the two cases apart.
        val uid = a.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeNotifId = sanitizeDocId(notifId, "notif")
        // This path string is used only for error reporting. The write itself builds the reference
        // through chained collection and document calls.
        val path = "users/$uid/notifications/$safeNotifId"
        return try {
            f.collection("users").document(uid).collection("notifications").document(safeNotifId)
                .update(
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun markAllCloudNotificationsRead(): Result<Unit> {
        val f = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val a = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid = a.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val path = "users/$uid/notifications"
        return try {
            val snap = f.collection("users")
                .document(uid)
                .collection("notifications")
                .whereEqualTo("read", false)
                .get()
                .await()

            // When nothing is unread, the method returns success without creating a batch.
            if (snap.isEmpty) return Result.success(Unit)

            // The updates are gathered into one batch and committed together, so they are applied
            // as a single write.
            val batch = f.batch()
            snap.documents.forEach { doc ->
                batch.update(
                    doc.reference,
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
