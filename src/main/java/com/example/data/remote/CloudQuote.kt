/*
 * Maps one Firestore quote document that ties a client's request to a professional, holding the
 * cost split, job and transit status, escrow payment figures, dispute and defense records,
 * insurance payout and warranty details.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Firestore can build the object through a no-argument
 * constructor; id comes from the document's ID rather than a stored field, null createdAt and
 * updatedAt get the server's time on write, and stored fields without a matching property are
 * skipped when reading.
 */
@IgnoreExtraProperties
data class CloudQuote(
    @DocumentId val id: String = "",
    val userId: String = "",
    val clientUid: String = "",
    val requestId: String = "",
    val proId: String = "",
    val proName: String = "",
    val laborCost: Double = 0.0,
    val materialsCost: Double = 0.0,
    val totalCost: Double = 0.0,
    val estimatedDays: Int = 1,
    val status: String = "PENDING",
    val arrivalPin: String = "4829",
    val proTransitStatus: String = "IDLE",
    val completionNotes: String = "",
    val escrowStatus: String = "NONE",
    val escrowPaymentMethod: String = "",
    val escrowAmount: Double = 0.0,
    val escrowCommissionDeducted: Double = 0.0,
    val escrowNetToPro: Double = 0.0,
    val signatureVerificationHash: String? = null,
    val disputeReason: String? = null,
    val disputeEvidenceUrl: String? = null,
    val disputeResolutionStatus: String? = null,
    val disputeResolutionNotes: String? = null,
    val proDefenseNotes: String? = null,
    val proDefenseEvidenceUrl: String? = null,
    val proInsuranceClaimStatus: String? = null,
    val proInsurancePayoutAmount: Double = 0.0,
    val warrantyCertificateCode: String? = null,
    val warrantyValidUntilMillis: Long? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
