/*
 * Holds one professional's stored settings as plain strings and numbers, and turns some of them
 * into typed values and a lock decision. Tier and availability are parsed from their string fields
 * on every access rather than cached. The lock check weighs the trial, the overdue flag and the
 * paid-until time against a caller-supplied clock.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.SubscriptionTier

@Entity(tableName = "pro_settings")
data class ProSettingsEntity(
    @PrimaryKey val id: String = "current_pro",
    // --- Datos de perfil ---
    val proName: String = "Profesional Verificado",
    val businessName: String = "Servicios del Hogar",
    val specialty: String = "plumbing",
    // --- Suscripción ---
    val subscriptionTier: String = "BASIC",
    val monthlyFee: Double = 10.0,
    val totalRevenueGenerated: Double = 0.0,
    val totalJobsCompleted: Int = 0,
    val commissionSaved: Double = 0.0,
    val renewalDateText: String = "Sin fecha",
    val isAutoRenewEnabled: Boolean = true,
    val availabilityStatus: String = "AVAILABLE",
    // --- Periodo de prueba ---
    val isTrialActive: Boolean = false,
    val trialTier: String = "PREMIUM",             // tier que da derecho el trial
    val trialEndsAt: Long = 0L,                    // epoch ms de vencimiento
    val trialDaysRemaining: Int = 30,
    // --- Control de pagos ---
    val subscriptionPaidUntil: Long = 0L,          // epoch ms: pagado hasta aquí
    val isPaymentOverdue: Boolean = false,         // pago vencido → bloquea la suscripción
    val lastPaymentDate: Long = 0L,
    // --- KYC / Compliance ---
    val kycStatus: String = "APPROVED",
    val kycReviewNotes: String = "",
    val dniDocumentRef: String = "12345678Z",
    val insurancePolicyRef: String = "ALLIANZ-RC-392817 (300.000€)",
    val taxRegistrationRef: String = "ALTA-IAE-EPIGRAFE-504",
    // --- Tarifa de salida / visita técnica ---
    val calloutFee: Double = 30.0,
    val calloutFeeDeductible: Boolean = true,
    val fiscalTaxType: String = "IVA",
    val fiscalTaxRate: Double = 0.21
) {
    /**
     * An unrecognised tier string falls back to BASIC instead of throwing; valueOf is
     * case-sensitive, so a lower-case name also falls back.
     */
    val tier: SubscriptionTier get() = try {
        SubscriptionTier.valueOf(subscriptionTier)
    } catch (e: Exception) { SubscriptionTier.BASIC }

    val availability: ProAvailabilityStatus get() = ProAvailabilityStatus.fromId(availabilityStatus)

    fun isSubscriptionLocked(currentTime: Long = System.currentTimeMillis()): Boolean {
        // An active, unexpired trial wins over everything, even an overdue payment.
        if (isTrialActive && trialEndsAt > currentTime) return false
        if (isPaymentOverdue) return true
        // A paid-until of 0 counts as unset and never locks; with paid-until 1000, time 1000 stays
        // unlocked and 1001 locks.
        return subscriptionPaidUntil > 0L && currentTime > subscriptionPaidUntil
    }
}
