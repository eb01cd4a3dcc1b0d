/*
 * Writes one quote record to a Firestore "quotes" document for the signed-in Firebase user and
 * returns a Result instead of throwing for ordinary failures. The Firestore and Auth handles are
 * resolved once, at construction, and stay null when no Firebase app is registered, so every later
 * call then fails at once. On each call, enum-like strings are narrowed to allowed sets and
 * numbers are clamped. The existing document is then read. If it is absent, a full payload is
 * created with the caller as owner; if it is present, only the fields allowed for the caller's
 * role are updated. Errors other than cancellation go to handleFirestoreError before being
 * returned.
 */
package com.example.data.remote

import com.example.data.local.QuoteEntity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CloudSyncRepository {

    /**
     * Evaluated once, when the repository is constructed. If no FirebaseApp is registered for the
     * application instance, or the lookup throws, this stays null for the object's lifetime and
     * each sync fails with "Firestore no disponible" without retrying.
     */
    private val db = try {
        if (FirebaseApp.getApps(com.example.servicioelectrico.ServicioElectricoApp.instance).isNotEmpty()) FirebaseFirestore.getInstance() else null
    } catch (e: Exception) {
        null
    }

    /**
     * Resolved the same way as db. A null handle and a signed-out user lead to the same
     * unauthenticated failure.
     */
    private val auth = try {
        if (FirebaseApp.getApps(com.example.servicioelectrico.ServicioElectricoApp.instance).isNotEmpty()) FirebaseAuth.getInstance() else null
    } catch (e: Exception) {
        null
    }

    /**
     * Escritura segura por incidentes (quotes) para decisión y estado de tránsito.
     * Si [asAdmin] es verdadero, solo permite perfilado estricto del director.
     */
    suspend fun syncQuoteLifecycle(
        quote: QuoteEntity,
        asAdmin: Boolean,
    ): Result<Unit> {
        // Checks availability first and authentication second; neither check touches the network.
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val currentUser = auth?.currentUser ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid = currentUser.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))

        // The same docId builds both the document reference and the path passed to error handling,
        // so both name the same document.
        val docId = sanitizeDocId(quote.id, "quote")
        val path = "quotes/$docId"
        return try {
            val ref = firestore.collection("quotes").document(docId)
            // This read decides between create and update and supplies the stored owner fields and
            // status. The later set or update is a separate call, so the role checks use the
            // values as they stood at read time.
            val snap = ref.get().await()

            // Keeps only digits, cuts to four, then left-pads with '4'. For example, "12a" becomes
            // "12" and then "4412", and an empty pin becomes "4444".
            val safePin = quote.arrivalPin.filter { it.isDigit() }.take(4).padStart(4, '4')
            // Unknown values fall back to a default instead of failing: a status of "DONE" is
            // stored as "PENDING".
            val safeStatus = quote.status.takeIf { it in setOf("PENDING", "ACCEPTED", "REJECTED") } ?: "PENDING"
            val safeTransit = quote.proTransitStatus.takeIf { it in setOf("IDLE", "EN_ROUTE", "ARRIVED") } ?: "IDLE"
            val safeEscrow = quote.escrowStatus.takeIf { it in setOf("NONE", "HELD_IN_ESCROW", "RELEASED_TO_PRO", "DISPUTED", "REFUNDED", "RESOLVED") } ?: "NONE"
            // Unlike the values above, this one stays null when the input is null or not in the
            // set, and null means the field is left out of every write.
            val safeClaimStatus = quote.proInsuranceClaimStatus?.takeIf { it in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED", "APPROVED_INSURED", "REJECTED") }

            // With no document, the caller becomes owner: userId and clientUid both get the
            // caller's uid. Each cost part is clamped to 0–500,000, the total to 0–1,000,000 and
            // days to 1–365, and both timestamps are filled by the server.
            if (!snap.exists()) {
                // Create payload
                val cleanPayload = mutableMapOf<String, Any>(
                    "userId" to uid,
                    "clientUid" to uid,
                    "requestId" to sanitizeDocId(quote.requestId, "req"),
                    "proId" to sanitizeDocId(quote.proId, "pro"),
                    "proName" to quote.proName.trim().ifBlank { "Profesional" }.take(120),
                    "laborCost" to quote.laborCost.coerceIn(0.0, 500_000.0),
                    "materialsCost" to quote.materialsCost.coerceIn(0.0, 500_000.0),
                    "totalCost" to quote.totalCost.coerceIn(0.0, 1_000_000.0),
                    "estimatedDays" to quote.estimatedDays.coerceIn(1, 365),
                    "status" to safeStatus,
                    "arrivalPin" to safePin,
                    "proTransitStatus" to safeTransit,
                    "escrowStatus" to safeEscrow,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )

                // Initialize optional mapping if present
                quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                    cleanPayload["completionNotes"] = it.take(1500)
                }
                quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                    cleanPayload["escrowPaymentMethod"] = it.take(80)
                }
                // The three escrow amounts are written together, and only when escrowAmount is
                // positive. An escrowAmount of 0.0 leaves all three out even when the commission
                // is nonzero.
                if (quote.escrowAmount > 0.0) {
                    cleanPayload["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                    cleanPayload["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                    cleanPayload["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                }
                quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["signatureVerificationHash"] = it.take(120)
                }
                quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeReason"] = it.take(500)
                }
                quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeEvidenceUrl"] = it.take(500)
                }
                quote.disputeResolutionStatus?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeResolutionStatus"] = it.take(60)
                }
                quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["proDefenseNotes"] = it.take(1500)
                }
                quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["proDefenseEvidenceUrl"] = it.take(500)
                }
                // On creation only NONE, CLAIM_OPEN and DEFENSE_SUBMITTED are accepted.
                // APPROVED_INSURED or REJECTED from the input are dropped here and can be written
                // only on the director path.
                if (safeClaimStatus != null && safeClaimStatus in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED")) {
                    cleanPayload["proInsuranceClaimStatus"] = safeClaimStatus
                }
                quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["warrantyCertificateCode"] = it.take(80)
                }
                // Zero or negative expiry values are treated as absent.
                quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                    cleanPayload["warrantyValidUntilMillis"] = it
                }

                // set writes the whole map. The early return means the role logic below runs only
                // for documents that already exist.
                ref.set(cleanPayload).await()
                return Result.success(Unit)
            }

            // Director rights need all three conditions: the caller's flag, a case-insensitive
            // match on one fixed account email, and a verified email. asAdmin alone grants
            // nothing.
            val isDirectorVerified = asAdmin &&
                    currentUser.email.equals("director@admin.example", ignoreCase = true) &&
                    currentUser.isEmailVerified

            // Missing owner fields read as empty strings and are compared against the uid as such.
            val docUserId = snap.getString("userId").orEmpty()
            val docClientId = snap.getString("clientUid").orEmpty()
            val isMasterAuthor = docUserId == uid
            val isClientTarget = docClientId == uid

            // updatedAt is always present, so the map starts with one entry; the size check before
            // writing depends on this.
            val updates = mutableMapOf<String, Any>(
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // The director path overwrites status, transit and escrow with the sanitized values
            // unconditionally. It is also the only path that writes disputeResolutionNotes,
            // proInsurancePayoutAmount and the APPROVED_INSURED or REJECTED claim states.
            if (isDirectorVerified) {
                updates["status"] = safeStatus
                updates["proTransitStatus"] = safeTransit
                updates["escrowStatus"] = safeEscrow

                quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                    updates["completionNotes"] = it.take(1500)
                }
                quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                    updates["escrowPaymentMethod"] = it.take(80)
                }
                if (quote.escrowAmount > 0.0) {
                    updates["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                    updates["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                    updates["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                }
                quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["signatureVerificationHash"] = it.take(120)
                }
                quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeReason"] = it.take(500)
                }
                quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeEvidenceUrl"] = it.take(500)
                }
                quote.disputeResolutionStatus?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeResolutionStatus"] = it.take(60)
                }
                quote.disputeResolutionNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeResolutionNotes"] = it.take(1000)
                }
                quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["proDefenseNotes"] = it.take(1500)
                }
                quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["proDefenseEvidenceUrl"] = it.take(500)
                }
                if (safeClaimStatus != null) {
                    updates["proInsuranceClaimStatus"] = safeClaimStatus
                }
                // A payout of exactly 0.0 is written as well; only negative values are skipped.
                if (quote.proInsurancePayoutAmount >= 0.0) {
                    updates["proInsurancePayoutAmount"] = quote.proInsurancePayoutAmount.coerceIn(0.0, 1_000_000.0)
                }
                quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["warrantyCertificateCode"] = it.take(80)
                }
                quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                    updates["warrantyValidUntilMillis"] = it
                }
            } else {
                // Client edits stop entirely once the stored status is REJECTED. A missing stored
                // status does not block them.
                if (isClientTarget && snap.getString("status") != "REJECTED") {
                    val currentRemoteStatus = snap.getString("status")
                    // Status only moves away from PENDING. A stored PENDING with input ACCEPTED
                    // writes ACCEPTED, but a stored ACCEPTED, or a missing stored status, is left
                    // unchanged here.
                    if (currentRemoteStatus == "PENDING" && safeStatus != "PENDING") {
                        updates["status"] = safeStatus
                    }
                    quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["signatureVerificationHash"] = it.take(120)
                    }
                    // A client cannot set escrow back to NONE through this path; any other allowed
                    // value overwrites the stored one.
                    if (safeEscrow != "NONE") {
                        updates["escrowStatus"] = safeEscrow
                    }
                    quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                        updates["escrowPaymentMethod"] = it.take(80)
                    }
                    if (quote.escrowAmount > 0.0) {
                        updates["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                        updates["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                        updates["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                    }
                    quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["disputeReason"] = it.take(500)
                    }
                    quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["disputeEvidenceUrl"] = it.take(500)
                    }
                    // Clients may set only these two resolution states. Any other value is skipped
                    // rather than replaced with a default.
                    quote.disputeResolutionStatus?.trim()?.takeIf { it in setOf("PENDING", "WARRANTY_REVIEW") }?.let {
                        updates["disputeResolutionStatus"] = it
                    }
                    quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["warrantyCertificateCode"] = it.take(80)
                    }
                    quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                        updates["warrantyValidUntilMillis"] = it
                    }
                }

                // This is not an else branch. Documents created above carry the same uid in userId
                // and clientUid, so their creator passes both checks, and both groups of fields go
                // into one update.
                if (isMasterAuthor && snap.getString("status") != "REJECTED") {
                    // Written unconditionally for the author, so an unknown input value resets the
                    // stored transit status to IDLE.
                    updates["proTransitStatus"] = safeTransit
                    quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                        updates["completionNotes"] = it.take(1500)
                    }
                    quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["proDefenseNotes"] = it.take(1500)
                    }
                    quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["proDefenseEvidenceUrl"] = it.take(500)
                    }
                    if (safeClaimStatus != null && safeClaimStatus in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED")) {
                        updates["proInsuranceClaimStatus"] = safeClaimStatus
                    }
                }
            }

            // A size of 1 means only updatedAt is present, for example when the caller matches no
            // role. In that case nothing is written and success is still returned.
            if (updates.size > 1) {
                ref.update(updates).await()
            }
            Result.success(Unit)
        } catch (t: Exception) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // failed sync.
            if (t is CancellationException) throw t
            // path identifies the document for error handling, and the same exception is still
            // returned to the caller.
            handleFirestoreError(t, OperationType.UPDATE, path)
            Result.failure(t)
        }
    }
}
