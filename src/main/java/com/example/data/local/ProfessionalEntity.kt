/*
 * Stores a professional's profile as plain strings and numbers and derives typed values from them:
 * category, tier, availability and theme are looked up from stored ids, highlight tags are parsed
 * from one delimited string, and a ranking score and visibility tier are recomputed on every read.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.ServiceCategory
import com.example.data.model.SubscriptionTier
import kotlin.math.ln

@Entity(tableName = "professionals")
data class ProfessionalEntity(
    @PrimaryKey val id: String,
    val name: String,
    val businessName: String,
    val category: String, // ServiceCategory.id
    val tier: String, // SubscriptionTier name
    val rating: Double,
    val reviewCount: Int,
    val distanceKm: Double,
    val hourlyRate: Double,
    val completedJobs: Int,
    val phone: String,
    val emergency24h: Boolean,
    val bio: String,
    val neighborhood: String,
    val postalCode: String = "",
    val latitude: Double = 40.4168,
    val longitude: Double = -3.7038,
    val availabilityStatus: String = "AVAILABLE",
    val tagline: String = "",
    val profileThemeId: String = ProProfileTheme.NAVY.id,
    val scheduleText: String = "",
    val warrantyText: String = "",
    val highlights: String = ""
) {
    fun getServiceCategory(): ServiceCategory = ServiceCategory.fromId(category)
    /**
     * An unrecognised tier name falls back to BASIC instead of throwing.
     */
    fun getSubscriptionTier(): SubscriptionTier {
        return try {
            SubscriptionTier.valueOf(tier)
        } catch (e: Exception) {
            SubscriptionTier.BASIC
        }
    }
    fun getAvailability(): ProAvailabilityStatus = ProAvailabilityStatus.fromId(availabilityStatus)
    fun getProfileTheme(): ProProfileTheme = ProProfileTheme.fromId(profileThemeId)
    /**
     * Splits on pipes or commas, trims, and drops blanks and repeats, so "A| B,A" yields [A, B]
     * and empty text yields an empty list.
     */
    fun getHighlightTags(): List<String> = highlights.split("|", ",")
        .mapNotNull { it.trim().takeIf(String::isNotBlank) }
        .distinct()

    val visibilityScore: Double
        get() {
            // Rating dominates: 4.5 stars, no reviews, 300 jobs (capped at 250) and AVAILABLE give
            // 450 + 0 + 7.5 + 5 = 462.5.
            val ratingWeight = rating.coerceIn(0.0, 5.0) * 100.0
            val volumeWeight = ln(reviewCount.coerceAtLeast(0).toDouble() + 1.0) * 6.0
            val completedWeight = completedJobs.coerceIn(0, 250) * 0.03
            val availabilityWeight = when (getAvailability()) {
                ProAvailabilityStatus.AVAILABLE -> 5.0
                ProAvailabilityStatus.BUSY -> 2.0
                ProAvailabilityStatus.OFFLINE -> 0.0
            }
            return ratingWeight + volumeWeight + completedWeight + availabilityWeight
        }

    val visibilityTier: String
        get() = when {
            // Checked top to bottom, so the first threshold met wins.
            rating >= 4.8 && reviewCount >= 5 -> "TOP_ELITE"
            rating >= 4.5 && reviewCount >= 1 -> "HIGH_VISIBILITY"
            else -> "STANDARD"
        }
}
