/*
 * Writes and deletes a signed-in user's quote templates in Firestore under
 * users/{uid}/quote_templates/{docId}. Each suspend call first needs a non-null database handle
 * and a current uid; if either is missing it returns a failure Result without any network call.
 * Syncing clamps and trims every field, then reads the document once to choose between a partial
 * update and a full create. Errors other than cancellation go to handleFirestoreError and come
 * back as failures. The companion builds the database and auth instances, initializing the
 * Firebase app first when none exists.
 */
package com.example.data.remote

import android.content.Context
import com.example.R
import com.example.data.model.QuoteTemplate
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * db may be null, and then every operation fails fast with a failure Result.
 */
class FirestorePlatformSync private constructor(
    private val db: FirebaseFirestore?
) {

    suspend fun syncQuoteTemplate(template: QuoteTemplate): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(template.id, "tpl")
        val path = "users/$uid/quote_templates/$docId"
        return try {
            val ref = firestore.collection("users").document(uid)
                .collection("quote_templates").document(docId)
            // This read lets the create branch add userId and createdAt only when the document is
            // new, so later syncs keep the first creation time.
            val snap = ref.get().await()
            val safeTitle = template.title.trim().ifBlank { "Plantilla profesional" }.take(140)
            val safePaymentTerms = template.paymentTerms.trim().ifBlank { "Escrow EXAMPLEPAY al finalizar" }.take(140)
            // Values are bounded before upload. For example, laborCost 600000 is stored as 500000,
            // estimatedDays 0 as 1, and taxRate 0.21 is kept. Any taxType other than IGIC
            // (case-insensitive) becomes IVA. Blank titles and payment terms get default text, and
            // all texts are cut to fixed lengths.
            val payload = mutableMapOf<String, Any?>(
                "title" to safeTitle,
                "category" to template.category.name,
                "laborCost" to template.laborCost.coerceIn(0.0, 500_000.0),
                "materialsCost" to template.materialsCost.coerceIn(0.0, 500_000.0),
                "estimatedDays" to template.estimatedDays.coerceIn(1, 365),
                "warrantyMonths" to template.warrantyMonths.coerceIn(0, 120),
                "description" to template.description.trim().take(1_500),
                "materialsDetail" to template.materialsDetail.trim().take(1_000),
                "calloutFee" to template.calloutFee.coerceIn(0.0, 5_000.0),
                "calloutDeductible" to template.calloutDeductible,
                "taxType" to if (template.taxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA",
                "taxRate" to template.taxRate.coerceIn(0.0, 0.5),
                "paymentTerms" to safePaymentTerms,
                "validityDays" to template.validityDays.coerceIn(1, 365),
                "includeEmergencySurcharge" to template.includeEmergencySurcharge,
                "technicalNotes" to template.technicalNotes.trim().take(1_000),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (snap.exists()) {
                // update writes only the keys in payload, so the stored userId and createdAt stay
                // unchanged.
                ref.update(payload).await()
            } else {
                payload["userId"] = uid
                payload["createdAt"] = FieldValue.serverTimestamp()
                ref.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteCloudQuoteTemplate(templateId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(templateId, "tpl")
        val path = "users/$uid/quote_templates/$docId"
        return try {
            // No prior read is done; the id passes through the same sanitizeDocId call with "tpl"
            // as in sync.
            firestore.collection("users").document(uid)
                .collection("quote_templates").document(docId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Any exception during app setup or lookup yields null instead of propagating. The
         * database id comes from a string resource, so a named database is selected rather than
         * the default.
         */
        private fun createFirestore(context: Context): FirebaseFirestore? = runCatching {
            val appCtx = context.applicationContext
            if (FirebaseApp.getApps(appCtx).isEmpty()) {
                FirebaseApp.initializeApp(appCtx)
            }
            val dbId = appCtx.getString(R.string.firestore_database_id)
            FirebaseFirestore.getInstance(dbId)
        }.getOrNull()

        /**
         * Uses the same app-initialization guard as createFirestore, and any failure yields null.
         */
        private fun createAuth(context: Context): FirebaseAuth? = runCatching {
            val appCtx = context.applicationContext
            if (FirebaseApp.getApps(appCtx).isEmpty()) {
                FirebaseApp.initializeApp(appCtx)
            }
            FirebaseAuth.getInstance()
        }.getOrNull()
    }
}
