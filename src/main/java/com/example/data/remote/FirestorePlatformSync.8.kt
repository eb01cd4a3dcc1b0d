/*
 * Pushes a request's new status to two Firestore documents that share one sanitized id: the
 * signed-in user's own request and the marketplace entry. Each is read first and updated only if
 * it exists and is not already COMPLETED. The marketplace entry must also belong to the current
 * user. Failures come back as a Result, not thrown.
 */
package com.example.data.remote

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class FirestorePlatformSync {

    private val db: FirebaseFirestore? = runCatching { FirebaseFirestore.getInstance() }.getOrNull()

    suspend fun syncRequestAndMarketplaceStatus(requestId: String, newStatus: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(requestId, "req")
        // Unknown statuses fall back to OPEN.
        val status = newStatus.uppercase(Locale.ROOT).takeIf {
            it in setOf("OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED")
        } ?: "OPEN"

        return try {
            val userReqRef = firestore.collection("users").document(uid).collection("requests").document(safeId)
            val userReqSnap = userReqRef.get().await()
            // A missing document is skipped silently, and COMPLETED is final, so a late call
            // cannot reopen it.
            if (userReqSnap.exists() && userReqSnap.getString("status") != "COMPLETED") {
                userReqRef.update(
                    mapOf(
                        "status" to status,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                ).await()
            }

            val marketRef = firestore.collection("marketplace_requests").document(safeId)
            val marketSnap = marketRef.get().await()
            // Entries owned by another userId are left untouched and still count as success.
            if (marketSnap.exists() && marketSnap.getString("userId") == uid) {
                if (marketSnap.getString("status") != "COMPLETED") {
                    marketRef.update(
                        mapOf(
                            "status" to status,
                            "updatedAt" to FieldValue.serverTimestamp(),
                        ),
                    ).await()
                }
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, "users/$uid/requests/$safeId")
            Result.failure(e)
        }
    }
}
