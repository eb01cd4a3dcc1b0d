/*
 * Holds one quote as flat strings, numbers and nullable timestamps, and adds helpers that read
 * them as typed values. The helpers split the pipe-separated media list, parse the status and tier
 * strings into enums with fallbacks, and work out warranty state from the current clock. Because
 * the warranty helpers read the clock on each call, their results change over time.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.QuoteStatus
import com.example.data.model.SubscriptionTier

/**
 * Devis / Quote envoyé par un Professionnel sur une Request.
 * Regroupe l'escrow, la signature de validation du client, le litige (dispute),
 * la garantie, le trajet du Pro, les frais de déplacement et la Défense Pro (assurance).
 */
@Entity(tableName = "quotes")
data class QuoteEntity(
    @PrimaryKey val id: String,
    val requestId: String,
    val proId: String,
    val proName: String,
    val proTier: String,
    val laborCost: Double,
    val materialsCost: Double,
    val totalCost: Double,
    val estimatedDays: Int,
    val message: String,
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "PENDING",
    // Preuves de fin de chantier (Séparées par '|')
    val completionMediaUris: String = "",
    val completionNotes: String = "",
    val completedAt: Long? = null,
    // Escrow
    val escrowStatus: String = "NONE",
    val escrowPaymentMethod: String = "",
    val escrowAmount: Double = 0.0,
    val escrowCommissionDeducted: Double = 0.0,
    val escrowNetToPro: Double = 0.0,
    val escrowPaidAt: Long? = null,
    val escrowReleasedAt: Long? = null,
    // Signature de validation du client
    val clientSignatureData: String? = null,
    val clientSignedAt: Long? = null,
    val signatureVerificationHash: String? = null,
    // Ombud Arbitral (litige)
    val disputeReason: String? = null,
    val disputeEvidenceUrl: String? = null,
    val disputeOpenedAt: Long? = null,
    val disputeResolutionStatus: String? = null,
    val disputeResolutionNotes: String? = null,
    val warrantyValidUntil: Long? = null,
    val warrantyCertificateCode: String? = null,
    val proTransitStatus: String = "IDLE",
    val proTransitEtaMinutes: Int = 0,
    val proTransitStartedAt: Long? = null,
    val calloutFee: Double = 0.0,
    val calloutFeeDeductible: Boolean = true,
    val arrivalPin: String = "4829", // PIN par défaut
    val proDefenseNotes: String? = null,
    val proDefenseEvidenceUrl: String? = null,
    val proInsuranceClaimStatus: String? = null,
    val proDefenseSubmittedAt: Long? = null,
    val proInsurancePayoutAmount: Double = 0.0
) {
    // Splits the stored URIs on '|' and drops blank pieces, so "a||b|" gives [a, b].
    fun getCompletionMediaList(): List<String> {
        if (completionMediaUris.isBlank()) return emptyList()
        return completionMediaUris.split("|").filter { it.isNotBlank() }
    }

    // Parses the stored status string. valueOf throws on unknown or differently-cased names, and
    // any such failure yields PENDING.
    fun getQuoteStatus(): QuoteStatus {
        return try {
            QuoteStatus.valueOf(status)
        } catch (e: Exception) {
            QuoteStatus.PENDING
        }
    }

    // Same parsing as the status helper, but an unrecognised tier string falls back to BASIC.
    fun getSubscriptionTier(): SubscriptionTier {
        return try {
            SubscriptionTier.valueOf(proTier)
        } catch (e: Exception) {
            SubscriptionTier.BASIC
        }
    }

    // Active only when an expiry is set and lies strictly after now. A null expiry means no
    // warranty.
    fun isWarrantyActive(): Boolean {
        val until = warrantyValidUntil
        if (until == null) return false
        return until > System.currentTimeMillis()
    }

    fun getWarrantyDaysRemaining(): Int {
        val until = warrantyValidUntil
        if (until == null) return 0
        val diff = until - System.currentTimeMillis()
        // A day is 86,400,000 ms, and integer division rounds down, so 36 hours left gives 1. An
        // expiry at or before now gives 0.
        return if (diff > 0) (diff / (24 * 60 * 60 * 1000L)).toInt() else 0
    }
}
