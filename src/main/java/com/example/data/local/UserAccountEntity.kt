/*
 * Room entity for the "user_accounts" table, with one row per account. Defaults fill every field
 * except email, passwordHash, name and role, including a random UUID string id.
 * isSubscriptionLocked reads the subscription fields to decide whether a professional account is
 * locked.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "user_accounts")
data class UserAccountEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val email: String,
    val passwordHash: String,
    val name: String,
    val role: String,
    val createdAt: Long = System.currentTimeMillis(),
    // Professional-specific fields
    val businessName: String = "",
    val nifCif: String = "",
    val category: String = "plumbing",
    val liabilityInsuranceNumber: String = "",
    val licenseOrCertificate: String = "",
    val phone: String = "",
    val neighborhood: String = "Madrid Centro",
    val verificationStatus: String = "VERIFIED_PREMIUM",
    val hourlyRate: Double = 35.0,
    val emergency24h: Boolean = true,
    val bio: String = "",
    // subscription & trial management
    val isTrialActive: Boolean = false,
    val trialTier: String = "",
    val trialEndsAt: Long = 0L,
    val subscriptionPaidUntil: Long = 0L,
    val isPaymentOverdue: Boolean = false,
    val lastPaymentDate: Long = 0L,
    // KYC documents
    val dniDocumentRef: String = "",
    val taxRegistrationRef: String = "",
    val insurancePolicyRef: String = "",
    val kycStatus: String = "APPROVED",
    val kycReviewNotes: String = "",
    val kycSubmittedAt: Long = 0L,
    // Callout fee settings
    val calloutFee: Double = 30.0,
    val calloutFeeDeductible: Boolean = true,
    // Client specific info
    val dni: String = "",
    val postalCode: String = "",
    // Client verification & reputation
    val isClientAutoVerified: Boolean = false,
    val clientVerificationScore: Int = 0,
    val clientVerificationBadge: String = "",
    val clientVerificationDetails: String = "",
    val clientVerifiedAt: Long? = null
) {
    // The checks run in a fixed order, so an unexpired trial overrides an overdue flag. With
    // trialEndsAt 2000, currentTime 1500 and isPaymentOverdue true, the result is false.
    fun isSubscriptionLocked(currentTime: Long = System.currentTimeMillis()): Boolean {
        // The match is exact, so any other role string, including other casing, is never locked.
        if (role != "PRO") return false
        
        // 1. If trial is active and hasn't expired, no lock
        if (isTrialActive && trialEndsAt > currentTime) {
            // A trialEndsAt equal to currentTime counts as expired and falls through.
            return false
        }

        // 2. If payment is marked overdue, lock
        if (isPaymentOverdue) {
            // This locks even while subscriptionPaidUntil is still in the future.
            return true
        }

        // 3. If subscription was paid and has expired, lock
        if (subscriptionPaidUntil > 0L && currentTime > subscriptionPaidUntil) {
            // Zero means no paid period and is not treated as expired. With paidUntil 1000, time
            // 1000 is allowed and 1001 locks.
            return true
        }

        // 4. Default allow
        return false
    }
}
