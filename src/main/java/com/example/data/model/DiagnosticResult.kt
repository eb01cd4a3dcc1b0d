/*
 * Carries a diagnosis: service category, suggested title and summary, urgency, a
 * minimum-to-maximum cost range, and an optional safety tip.
 */
package com.example.data.model

data class DiagnosticResult(
    val category: ServiceCategory,
    val suggestedTitle: String,
    val problemSummary: String,
    val recommendedUrgency: UrgencyLevel,
    val estimatedCostMin: Int,
    val estimatedCostMax: Int,
    val urgentSafetyTip: String? = null
)
