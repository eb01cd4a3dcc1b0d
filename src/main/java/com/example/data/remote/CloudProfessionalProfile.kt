/*
 * Maps one Firestore professional-profile document to a Kotlin object. Every property has a
 * default, so Kotlin emits a no-argument constructor that the Firestore mapper uses before it
 * fills fields from the snapshot. Any value missing from a document keeps its default.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields not declared here are skipped on read. The id comes from the document's ID, and a
 * null createdAt or updatedAt is set to server time on write.
 */
@IgnoreExtraProperties
data class CloudProfessionalProfile(
    @DocumentId
    val id: String = "", // Document ID in Firestore
    val userId: String = "",
    val proId: String = "",
    val name: String = "",
    val businessName: String = "",
    val category: String = "plumbing",
    val tier: String = "BASIC",
    val rating: Double = 5.0,
    val reviewCount: Int = 0,
    val hourlyRate: Double = 35.0,
    val completedJobs: Int = 0,
    val emergency24h: Boolean = true,
    val phone: String = "",
    val bio: String = "",
    val tagline: String = "",
    val profileThemeId: String = "NAVY",
    val scheduleText: String = "",
    val warrantyText: String = "",
    val highlights: String = "",
    val neighborhood: String = "",
    val postalCode: String = "",
    val certifications: String = "",
    val businessTaxId: String = "",
    val languagePreference: String = "ES",
    val latitude: Double = 40.4168,
    val longitude: Double = -3.7038,
    val availabilityStatus: String = "AVAILABLE",
    val verified: Boolean = true,
    val visibility: String = "PUBLIC",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
