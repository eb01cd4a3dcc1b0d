/*
 * Pushes quotes into the Firestore "quotes" collection for the signed-in Firebase user, returning
 * a Result instead of throwing. syncQuote writes a full document, with whitelisted and clamped
 * values, the first time a quote id is seen. syncQuoteTransit patches only the transit status of a
 * quote. Both share the same nullable Firestore and auth handles, build ids through sanitizeDocId,
 * and pass caught errors to handleFirestoreError before returning them as failures.
 */
package com.example.data.remote

import com.example.data.local.QuoteEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CloudSyncRepository {

    /**
     * runCatching keeps construction from throwing when Firebase is not initialised; a null handle
     * makes every sync call return a failure instead.
     */
    private val db: FirebaseFirestore? = runCatching { FirebaseFirestore.getInstance() }.getOrNull()
    private val auth: FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }.getOrNull()

    // ══════════════════════════════════════════════════════════════════════════
    // COTIZACIONES
    // ══════════════════════════════════════════════════════════════════════════

    suspend fun syncQuote(quote: QuoteEntity, clientUidOverride: String?): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(quote.id, "quote")
        val path = "quotes/$docId"
        return try {
            // Keeps only digits, takes at most four and left-pads with '4'; for example "a12"
            // becomes "12" and then "4412", and an empty pin becomes "4444".
            val cleanPin = quote.arrivalPin.filter { it.isDigit() }.take(4).padStart(4, '4')
            // Any status outside the three allowed values is stored as PENDING.
            val safeStatus = quote.status.takeIf { it in setOf("PENDING", "ACCEPTED", "REJECTED") }
                ?: "PENDING"
            val safeTransit = quote.proTransitStatus.takeIf { it in setOf("IDLE", "EN_ROUTE", "ARRIVED") }
                ?: "IDLE"
            val docRef = firestore.collection("quotes").document(docId)
            val existing = docRef.get().await()
            // An existing quote only gets its transit status refreshed
            if (existing.exists()) {
                docRef.update(
                    mapOf(
                        "proTransitStatus" to safeTransit,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                return Result.success(Unit)
            }
            // A null or blank override falls back to the signed-in uid.
            val effectiveClientUid = clientUidOverride?.takeIf { it.isNotBlank() } ?: uid
            val data = mapOf(
                "userId" to uid,
                "clientUid" to effectiveClientUid,
                "requestId" to sanitizeDocId(quote.requestId, "req"),
                "proId" to sanitizeDocId(quote.proId, "pro"),
                "proName" to quote.proName.trim().ifBlank { "Profesional" }.take(120),
                "laborCost" to quote.laborCost.coerceIn(0.0, 500_000.0),
                "materialsCost" to quote.materialsCost.coerceIn(0.0, 500_000.0),
                "totalCost" to quote.totalCost.coerceIn(0.0, 1_000_000.0),
                "estimatedDays" to quote.estimatedDays.coerceIn(1, 365),
                "status" to safeStatus,
                "arrivalPin" to cleanPin,
                "proTransitStatus" to safeTransit,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            docRef.set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Unlike syncQuote, this never reads the document first, so Firestore's update fails when the
     * quote does not exist yet.
     */
    suspend fun syncQuoteTransit(quoteId: String, transitStatus: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(quoteId, "quote")
        val path = "quotes/$docId"
        return try {
            // Uses the same allowed transit values as syncQuote, and anything else becomes IDLE.
            val safeTransit = transitStatus.takeIf {
                it in setOf("IDLE", "EN_ROUTE", "ARRIVED")
            } ?: "IDLE"
            firestore.collection("quotes").document(docId).update(
                mapOf(
                    "proTransitStatus" to safeTransit,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

}
