/*
 * Holds one subscription plan as a Firestore document, covering its price, commission, per-feature
 * switches, validity period, free trial and visibility.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor that Firestore's
 * object mapping needs. Stored fields with no matching property are skipped. The id is filled from
 * the document path rather than the document body. Timestamps left null are set by the server on
 * write.
 */
@IgnoreExtraProperties
data class CloudPlanConfig(
    @DocumentId val id: String = "",
    val tierId: String = "BASIC",
    val title: String = "Profesional Verificado",
    val priceMonthly: Double = 10.0,
    val commissionPercentage: Double = 0.0,
    val commissionDescription: String = "",
    
    // Premium Feature Switches
    val allowDirectChat: Boolean = true,
    val allowTemplates: Boolean = true,
    val allowCalendar: Boolean = true,
    val allowRadarGps: Boolean = true,
    val allowInvoicing: Boolean = true,
    val allowSoluIA: Boolean = true,
    val allowUrgent24h: Boolean = true,
    val allowPriorityBadge: Boolean = true,
    
    // Validity Period duration metrics
    val durationValue: Int = 1,
    val durationUnit: String = "MESES",
    val durationDays: Int = 30,
    
    // Free trial length in days
    val freeTrialDays: Int = 30,
    val active: Boolean = true,             // Whether the plan is active
    val custom: Boolean = false,
    val visibility: String = "PUBLIC",
    
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
