/*
 * Pushes a local service request to a Firestore marketplace_requests document, creating it when
 * absent and otherwise updating only its editable fields. Both the Firestore and auth clients are
 * built once per repository by the companion helpers. Either may be null, and then every sync
 * returns a failure without a network call. Text, enum-like and numeric fields are trimmed,
 * defaulted or clamped before writing, so stored values stay within fixed bounds whatever the
 * local entity holds.
 */
package com.example.data.remote

import android.content.Context
import com.example.R
import com.example.data.local.ServiceRequestEntity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Sincroniza solicitudes locales con Firestore.
 *
 * Las solicitudes de marketplace_requests guardan el uid autenticado en `userId`
 * y muestran un nombre público (`clientDisplayName`).
 */
class CloudSyncRepository(context: Context) {
    /**
     * Null when client creation threw; syncMarketplaceRequest then fails immediately.
     */
    private val db = createFirestore(context)
    private val auth = createAuth(context)

    suspend fun syncMarketplaceRequest(req: ServiceRequestEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // A signed-in Firebase user is required; its uid is written as userId only when the
        // document is first created.
        val uid = auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(req.id, "mkt")
        val path = "marketplace_requests/$safeId"
        return try {
            // Unknown urgency or status values fall back to defaults instead of failing, so "ASAP"
            // is stored as "THIS_WEEK".
            val validUrgency = req.urgency.takeIf { it in setOf("URGENT_24H", "THIS_WEEK", "FLEXIBLE") } ?: "THIS_WEEK"
            val validStatus = req.status.takeIf { it in setOf("OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED") } ?: "OPEN"
            val safeTitle = req.title.trim().ifBlank { "Solicitud de reparación" }.take(140)
            val safeDesc = req.description.trim().take(1500)
            // Only the text after the last comma becomes the public zone, so "Calle Mayor 5,
            // Madrid" yields "Madrid"; an address without commas is used whole.
            val safeZone = req.address.substringAfterLast(",").trim().ifBlank { "Zona local" }.take(80)
            val safeCp = req.postalCode.trim().take(16)
            // A negative budget becomes 0.0, and anything above one million is stored as
            // 1,000,000.0.
            val safeBudget = req.budgetEstimate.coerceIn(0.0, 1_000_000.0)
            val docRef = firestore.collection("marketplace_requests").document(safeId)
            // The existence of the document decides between a full set with creation fields and a
            // partial update.
            val snap = docRef.get().await()
            if (!snap.exists()) {
                docRef.set(
                    mapOf(
                        "userId" to uid,
                        "clientDisplayName" to req.clientName.trim().ifBlank { "Cliente" }.take(60),
                        "category" to req.category.trim().ifBlank { "plumbing" }.take(60),
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "cityZone" to safeZone,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "latitude" to req.latitude.coerceIn(-90.0, 90.0),
                        "longitude" to req.longitude.coerceIn(-180.0, 180.0),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // A document with no status is treated as OPEN and is therefore updated.
                val currentStatus = snap.getString("status") ?: "OPEN"
                if (currentStatus == "COMPLETED") {
                    // No mutar solicitudes ya completadas.
                    return Result.success(Unit)
                }
                // userId, clientDisplayName, category, coordinates and createdAt keep the values
                // written at creation.
                docRef.update(
                    mapOf(
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "cityZone" to safeZone,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failure
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    companion object {
        // El id de la base de datos se lee de recursos.
        private fun createFirestore(context: Context): FirebaseFirestore? = runCatching {
            val app = context.applicationContext
            // Initializes the default app only if none exists yet, so either helper can run first.
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            }
            // Selects a named database whose id comes from resources rather than the default
            // database.
            val dbId = app.getString(R.string.firestore_database_id)
            FirebaseFirestore.getInstance(dbId)
        }.getOrNull()

        private fun createAuth(context: Context): FirebaseAuth? = runCatching {
            val app = context.applicationContext
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            }
            FirebaseAuth.getInstance()
        }.getOrNull()
    }
}
