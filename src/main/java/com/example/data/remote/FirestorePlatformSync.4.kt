/*
 * Pushes a professional's local settings record to one Firestore document per user, after clamping
 * and normalising every field to fixed ranges and allowed values. The single method first works
 * out the target user id, then reads the document once to decide between a partial update and a
 * full create. The KYC fields are written only when the director check passes; otherwise an
 * existing document keeps its stored values, and a new one starts as PENDING_REVIEW with empty
 * notes. Every outcome comes back as a Result, except coroutine cancellation, which is rethrown.
 */
package com.example.data.remote

import com.example.data.local.ProSettingsEntity
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class FirestorePlatformSync(private val db: FirebaseFirestore?) {

    /**
     * Writes the professional's settings to users/{uid}/pro_settings/current_pro.
     * An existing document is updated (KYC fields only by a verified director);
     * otherwise the full document is created.
     */
    suspend fun syncProSettings(
        settings: ProSettingsEntity,
        targetUid: String? = null
    ): Result<Unit> {
        // A null db gives a failed Result rather than an exception, so callers need not check for
        // Firestore first.
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // A blank targetUid is treated like null and falls back to the signed-in user. If both are
        // missing, the call fails before any network access.
        val uid = targetUid?.takeIf { it.isNotBlank() } ?: currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // Only used to label errors passed to handleFirestoreError.
        val path = "users/$uid/pro_settings/current_pro"

        return try {
            val ref = firestore.collection("users").document(uid)
                .collection("pro_settings").document("current_pro")

            // Upper-cases the status, then replaces anything outside the allowed set: "busy"
            // becomes "BUSY", while "away" becomes "AVAILABLE".
            val safeAvail = settings.availabilityStatus.uppercase().let { if (it in setOf("AVAILABLE", "BUSY", "OFFLINE")) it else "AVAILABLE" }
            // The same rule applies here: an unknown KYC status falls back to "PENDING_REVIEW".
            val safeKyc = settings.kycStatus.uppercase().let { if (it in setOf("PENDING_REVIEW", "APPROVED", "REJECTED")) it else "PENDING_REVIEW" }
            // Any value other than "IGIC" (in any letter case), including blank, is stored as
            // "IVA".
            val safeTaxType = if (settings.fiscalTaxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA"
            // Keeps the rate between 0 and 0.5: 0.07 stays 0.07, 0.95 becomes 0.5, and -1 becomes
            // 0.0.
            val safeTaxRate = settings.fiscalTaxRate.coerceIn(0.0, 0.5)

            // This one read decides whether the write below is an update or a full create.
            val snap = ref.get().await()
            if (snap.exists()) {
                // Kept mutable so the KYC fields can be added afterwards. The specialty padding
                // makes "x" become "x ", so the stored value always has at least two characters.
                val updates = mutableMapOf<String, Any>(
                    "proName" to settings.proName.trim().ifBlank { "Profesional Verificado" }.take(120),
                    "businessName" to settings.businessName.trim().ifBlank { "Servicios del Hogar" }.take(140),
                    "specialty" to settings.specialty.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60),
                    "subscriptionTier" to settings.subscriptionTier.trim().ifBlank { "BASIC" }.take(60),
                    "monthlyFee" to settings.monthlyFee.coerceIn(0.0, 10000.0),
                    "renewalDateText" to settings.renewalDateText.trim().take(60),
                    "autoRenewEnabled" to settings.isAutoRenewEnabled,
                    "availabilityStatus" to safeAvail,
                    "trialActive" to settings.isTrialActive,
                    "trialTier" to settings.trialTier.trim().take(60),
                    "trialEndsAtMillis" to settings.trialEndsAt.coerceAtLeast(0L),
                    "trialDaysRemaining" to settings.trialDaysRemaining.coerceIn(0, 3650),
                    "subscriptionPaidUntilMillis" to settings.subscriptionPaidUntil.coerceAtLeast(0L),
                    "paymentOverdue" to settings.isPaymentOverdue,
                    "lastPaymentDateMillis" to settings.lastPaymentDate.coerceAtLeast(0L),
                    "calloutFee" to settings.calloutFee.coerceIn(0.0, 5000.0),
                    "calloutFeeDeductible" to settings.calloutFeeDeductible,
                    "fiscalTaxType" to safeTaxType,
                    "fiscalTaxRate" to safeTaxRate,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // Without the director check, kycStatus and kycReviewNotes are left out entirely,
                // so the stored values are kept.
                if (isVerifiedDirectorFirebaseUser()) {
                    updates["kycStatus"] = safeKyc
                    updates["kycReviewNotes"] = settings.kycReviewNotes.trim().take(500)
                }
                // update changes only the listed keys, so userId and createdAt from the first
                // write stay intact.
                ref.update(updates).await()
            } else {
                // The check runs once and is reused for both KYC fields, so the status and notes
                // always agree.
                val kycByDirector = isVerifiedDirectorFirebaseUser()
                val data = mapOf(
                    "userId" to uid,
                    "proName" to settings.proName.trim().ifBlank { "Profesional Verificado" }.take(120),
                    "businessName" to settings.businessName.trim().ifBlank { "Servicios del Hogar" }.take(140),
                    "specialty" to settings.specialty.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60),
                    "subscriptionTier" to settings.subscriptionTier.trim().ifBlank { "BASIC" }.take(60),
                    "monthlyFee" to settings.monthlyFee.coerceIn(0.0, 10000.0),
                    "renewalDateText" to settings.renewalDateText.trim().take(60),
                    "autoRenewEnabled" to settings.isAutoRenewEnabled,
                    "availabilityStatus" to safeAvail,
                    "trialActive" to settings.isTrialActive,
                    "trialTier" to settings.trialTier.trim().take(60),
                    "trialEndsAtMillis" to settings.trialEndsAt.coerceAtLeast(0L),
                    "trialDaysRemaining" to settings.trialDaysRemaining.coerceIn(0, 3650),
                    "subscriptionPaidUntilMillis" to settings.subscriptionPaidUntil.coerceAtLeast(0L),
                    "paymentOverdue" to settings.isPaymentOverdue,
                    "lastPaymentDateMillis" to settings.lastPaymentDate.coerceAtLeast(0L),
                    "kycStatus" to if (kycByDirector) safeKyc else "PENDING_REVIEW",
                    "kycReviewNotes" to if (kycByDirector) settings.kycReviewNotes.trim().take(500) else "",
                    "calloutFee" to settings.calloutFee.coerceIn(0.0, 5000.0),
                    "calloutFeeDeductible" to settings.calloutFeeDeductible,
                    "fiscalTaxType" to safeTaxType,
                    "fiscalTaxRate" to safeTaxRate,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // set replaces the whole document, which is why this map also carries userId and
                // createdAt.
                ref.set(data).await()
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of becoming a failed
            // Result.
            throw e
        } catch (e: Exception) {
            // The error is reported with the document path, then returned as a failure instead of
            // being thrown.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

}
