/*
 * Holds one subscription tier's price, commission, per-feature access flags and access duration,
 * and turns them into display text. isFeatureAllowed maps each PlanFeature to its flag, and
 * enabledFeaturesList filters every PlanFeature entry through it. priceWithDurationLabel joins a
 * formatted price with formattedDuration, while computeDurationDays turns a value and unit into
 * days with 30-day months and 365-day years.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.PlanFeature

@Entity(tableName = "plan_configs")
data class PlanConfigEntity(
    @PrimaryKey val tierId: String,
    val title: String,
    val priceMonthly: Double,
    val commissionPercentage: Double,
    val commissionDescription: String,
    
    // Feature Flags
    val allowDirectChat: Boolean = true,
    val allowTemplates: Boolean = true,
    val allowCalendar: Boolean = true,
    val allowRadarGps: Boolean = true,
    val allowInvoicing: Boolean = true,
    val allowSoluIA: Boolean = true,
    val allowUrgent24h: Boolean = true,
    val allowPriorityBadge: Boolean = true,
    
    // Duration parameters
    val durationValue: Int = 1,
    val durationUnit: String = "MESES",         // "DIAS", "MESES", "ANOS"
    val durationDays: Int = 30,                 // Total calculated days for access duration
    val freeTrialDays: Int = 30,                // Number of free trial days
    
    val isActive: Boolean = true,
    val isCustom: Boolean = false,
    val createdAt: Long = 0L
) {
    /**
     * The when has no else branch, so a new PlanFeature entry will not compile until it gets a
     * matching flag here.
     */
    fun isFeatureAllowed(feature: PlanFeature): Boolean {
        return when (feature) {
            PlanFeature.CHATS -> allowDirectChat
            PlanFeature.TEMPLATES -> allowTemplates
            PlanFeature.CALENDAR -> allowCalendar
            PlanFeature.RADAR_GPS -> allowRadarGps
            PlanFeature.INVOICING -> allowInvoicing
            PlanFeature.SOLU_IA -> allowSoluIA
            PlanFeature.URGENT_24H -> allowUrgent24h
            PlanFeature.PRIORITY_BADGE -> allowPriorityBadge
        }
    }

    fun formattedDuration(): String {
        // Values below 1 are shown as 1, and any unit other than DIAS or ANOS after uppercasing
        // falls back to months, so "semanas" with 3 gives "3 meses".
        val v = durationValue.coerceAtLeast(1)
        val unit = durationUnit.uppercase()
        return when (unit) {
            "DIAS" -> if (v == 1) "1 día" else "$v días"
            "ANOS" -> if (v == 1) "1 año" else "$v años"
            else -> if (v == 1) "1 mes" else "$v meses" // Default MESES
        }
    }

    fun priceWithDurationLabel(): String {
        // Whole prices drop their decimals, so 9.0 gives "9 € / 1 mes" and 9.5 gives "9.50";
        // String.format follows the default locale, so the decimal separator may be a comma.
        val priceStr = if (priceMonthly % 1.0 == 0.0) priceMonthly.toInt().toString() else String.format("%.2f", priceMonthly)
        return "$priceStr € / ${formattedDuration()}"
    }

    fun enabledFeaturesList(): List<PlanFeature> {
        return PlanFeature.entries.filter { isFeatureAllowed(it) }
    }
    
    companion object {
        /**
         * (2, "anos") returns 730, and 0 is raised to 1, so (0, "DIAS") returns 1.
         */
        fun computeDurationDays(value: Int, unit: String): Int {
            val v = value.coerceAtLeast(1)
            return when (unit.uppercase()) {
                "DIAS" -> v
                "ANOS" -> v * 365
                else -> v * 30 // Default MESES
            }
        }
    }
}
