/*
 * Holds a professional's settings as stored in Firestore: subscription and trial state,
 * availability, payment status, KYC result and fee and tax preferences. Every property has a
 * default, so Firestore can create it through the no-argument constructor.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are ignored without a warning. The id is filled from
 * the document's ID, and null timestamp fields are set by the server when written.
 */
@IgnoreExtraProperties
data class CloudProSettings(
    @DocumentId val id: String = "",
    val userId: String = "",
    val proName: String = "Profesional Verificado",
    val businessName: String = "Servicios del Hogar",
    val specialty: String = "plumbing",
    
    // Suscripción
    val subscriptionTier: String = "BASIC",
    val monthlyFee: Double = 10.0,
    val renewalDateText: String = "Sin fecha",
    val autoRenewEnabled: Boolean = true,
    
    // Disponibilidad Operativa
    val availabilityStatus: String = "AVAILABLE",
    val trialActive: Boolean = false,
    val trialTier: String = "PREMIUM",
    val trialEndsAtMillis: Long = 0L,
    val trialDaysRemaining: Int = 30,
    
    // Control de Estado de Cuota
    val subscriptionPaidUntilMillis: Long = 0L,
    val paymentOverdue: Boolean = false,
    val lastPaymentDateMillis: Long = 0L,
    
    // KYC / Verificación
    val kycStatus: String = "APPROVED",
    val kycReviewNotes: String = "",
    
    // Preferencias
    val calloutFee: Double = 30.0,
    val calloutFeeDeductible: Boolean = true,
    val fiscalTaxType: String = "IVA",
    val fiscalTaxRate: Double = 0.21,
    
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
