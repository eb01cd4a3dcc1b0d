/*
 * Describes one preventive reminder and converts it into a DiagnosticResult.
 */
package com.example.data.model

data class PreventiveMaintenanceReminder(
    val id: String,
    val title: String,
    val seasonLabel: String,
    val recommendedInterval: String,
    val summary: String,
    val category: ServiceCategory,
    val estimatedCostMin: Int,
    val estimatedCostMax: Int,
    val urgency: UrgencyLevel = UrgencyLevel.FLEXIBLE
) {
    /**
     * The arguments are positional, so their order must follow DiagnosticResult's constructor. The
     * summary gains the interval in parentheses, for example "… gas. (Antes del verano)". The
     * final explanation text is fixed.
     */
    fun toDiagnosticPrefill(): DiagnosticResult {
        return DiagnosticResult(
            category,
            title,
            "$summary ($recommendedInterval)",
            urgency,
            estimatedCostMin,
            estimatedCostMax,
            "Mantenimiento preventivo recomendado para evitar averías costosas."
        )
    }
}
