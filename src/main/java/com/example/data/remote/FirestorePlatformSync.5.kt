/*
 * Saves and deletes plan configuration documents in the Firestore plan_configs collection. Both
 * operations follow the same order: confirm Firestore is available, require a verified director
 * user, turn the tier id into a document id with sanitizeDocId, then run the call. Results come
 * back as Result values. Saving reads the document first to choose between updating it and
 * creating it with a createdAt timestamp.
 */
package com.example.data.remote

import com.example.data.local.PlanConfigEntity
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class FirestorePlatformSync {
    /**
     * db is null when no FirebaseApp is initialized; each method then returns a failure before
     * touching Firestore instead of throwing.
     */
    private val db: FirebaseFirestore? =
        try { FirebaseApp.getInstance(); FirebaseFirestore.getInstance() } catch (e: IllegalStateException) { null }

    /**
     * SINCRONIZA CONFIGURACIÓN DE PLAN EN FIRESTORE
     * Con visibilidad pública; crea el documento si no existe.
     */
    suspend fun syncPlanConfig(config: PlanConfigEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        // The sanitized id feeds both the document reference and the path given to
        // handleFirestoreError, so error reports name the document actually written.
        val safeTierId = sanitizeDocId(config.tierId, "PLAN")
        val path = "plan_configs/${safeTierId}"
        return try {
            // Unidades no reconocidas se sustituyen por MESES
            val allowedUnits = setOf("DIAS", "MESES", "ANOS")
            // For example, "dias" uppercases to "DIAS" and is kept, while "weeks" becomes "MESES".
            val safeUnit = config.durationUnit.uppercase().let { if (it in allowedUnits) it else "MESES" }
            // Value 0 becomes 1 and 5000 becomes 3650; durationDays is clamped on its own to
            // 1..36500, so the two are never checked against each other.
            val safeDurationVal = config.durationValue.coerceIn(1, 3650)
            val safeDurationDays = config.durationDays.coerceIn(1, 36500)
            val docRef = firestore.collection("plan_configs").document(safeTierId)
            val snap = docRef.get().await()
            // The title is trimmed, replaced by a default when blank, padded to at least two
            // characters and cut at 120, so "A" is stored as "A ".
            val updateData = mutableMapOf<String, Any>(
                "tierId" to safeTierId,
                "title" to config.title.trim().ifBlank { "Profesional Verificado" }.padEnd(2, ' ').take(120),
                "priceMonthly" to config.priceMonthly.coerceIn(0.0, 10000.0),
                "commissionPercentage" to config.commissionPercentage.coerceIn(0.0, 100.0),
                "commissionDescription" to config.commissionDescription.trim().take(300),
                "allowDirectChat" to config.allowDirectChat,
                "allowTemplates" to config.allowTemplates,
                "allowCalendar" to config.allowCalendar,
                "allowRadarGps" to config.allowRadarGps,
                "allowInvoicing" to config.allowInvoicing,
                "allowSoluIA" to config.allowSoluIA,
                "allowUrgent24h" to config.allowUrgent24h,
                "allowPriorityBadge" to config.allowPriorityBadge,
                "durationValue" to safeDurationVal,
                "durationUnit" to safeUnit,
                "durationDays" to safeDurationDays,
                "freeTrialDays" to config.freeTrialDays.coerceIn(0, 3650),
                "active" to config.isActive,
                "custom" to config.isCustom,
                "visibility" to "PUBLIC",
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // update changes only the listed fields, so an existing createdAt stays as it is; set
            // writes the whole map for a new document, with createdAt added once.
            if (snap.exists()) docRef.update(updateData).await() else {
                updateData["createdAt"] = FieldValue.serverTimestamp()
                docRef.set(updateData).await()
            }
            Result.success(Unit)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
        catch (e: Exception) {
            // Cancellation is rethrown just above, so only real Firestore errors reach this
            // handler and become Result.failure.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * ELIMINA DOCUMENTO DE CONFIGURACIÓN DE PLAN DE FIRESTORE
     */
    suspend fun deletePlanConfig(tierId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeTierId = sanitizeDocId(tierId, "PLAN")
        val path = "plan_configs/${safeTierId}"
        return try {
            // A Firestore delete also succeeds when the document does not exist, so a missing plan
            // still returns success.
            firestore.collection("plan_configs").document(safeTierId).delete().await()
            Result.success(Unit)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
        catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

}
