/*
 * Pushes one locally stored service request to Firestore under the signed-in user's requests
 * collection and reports the outcome as a Result instead of throwing. The method reads the
 * document first: if it is absent it writes the full record with creation and update timestamps,
 * and if it exists it updates only the editable fields. Every text field is trimmed and
 * length-capped, and urgency and status are checked against fixed lists before anything is
 * written.
 */
package com.example.data.remote

import com.example.data.local.ServiceRequestEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Both clients fall back to null when getInstance throws, so the repository can still be built,
 * and each sync then returns a failure Result rather than crashing.
 */
class CloudSyncRepository(
    private val db: FirebaseFirestore? = try {
        FirebaseFirestore.getInstance()
    } catch (e: Exception) {
        null
    },
    private val auth: FirebaseAuth? = try {
        FirebaseAuth.getInstance()
    } catch (e: Exception) {
        null
    }
) {

    suspend fun syncServiceRequest(req: ServiceRequestEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // The same safeId feeds both the path string used for error reporting and the document
        // reference, so the two always point at the same document.
        val safeId = sanitizeDocId(req.id, "req")
        val path = "users/$uid/requests/$safeId"
        try {
            // Values outside the list fall back to a default, so "ASAP" becomes "THIS_WEEK".
            val validUrgency = when (req.urgency) {
                "URGENT_24H", "THIS_WEEK", "FLEXIBLE" -> req.urgency
                else -> "THIS_WEEK"
            }
            val validStatus = when (req.status) {
                "OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED" -> req.status
                else -> "OPEN"
            }
            // A blank title becomes the default text, and a 200-character title is cut to 140.
            val safeTitle = req.title.trim().ifBlank { "Solicitud de reparación" }.take(140)
            val safeDesc = req.description.trim().take(1500)
            val safeAddress = req.address.trim().take(200)
            val safeCp = req.postalCode.trim().take(16)
            // A budget of -50.0 becomes 0.0, and 2,000,000.0 becomes 1,000,000.0.
            val safeBudget = req.budgetEstimate.coerceIn(0.0, 1_000_000.0)

            val docRef = firestore.collection("users").document(uid).collection("requests").document(safeId)
            val snapshot = docRef.get().await()

            if (!snapshot.exists()) {
                val safeClientName = req.clientName.trim().ifBlank { "Cliente SOLUHOGAR" }.take(100)
                val safeCategory = req.category.trim().ifBlank { "plumbing" }.take(60)
                val data = mapOf(
                    "userId" to uid,
                    "clientName" to safeClientName,
                    "category" to safeCategory,
                    "title" to safeTitle,
                    "description" to safeDesc,
                    "urgency" to validUrgency,
                    "address" to safeAddress,
                    "postalCode" to safeCp,
                    "budgetEstimate" to safeBudget,
                    "status" to validStatus,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(data).await()
            } else {
                // A document whose stored status is COMPLETED is left unchanged, yet the call
                // still returns success.
                val existingStatus = snapshot.getString("status")
                if (existingStatus != "COMPLETED") {
                    // A partial update leaves userId, clientName, category and createdAt exactly
                    // as the first write stored them.
                    val data = mapOf(
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "address" to safeAddress,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    docRef.update(data).await()
                }
            }

            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            return Result.failure(e)
        }
    }

}
