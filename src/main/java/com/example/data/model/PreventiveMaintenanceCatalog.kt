/*
 * Provides the built-in preventive maintenance reminders, each tying a seasonal home service to a
 * service category and an estimated cost range.
 */
package com.example.data.model

/**
 * As a Kotlin object, the catalog is a single instance created on first access, so every caller
 * shares the same reminder list.
 */
object PreventiveMaintenanceCatalog {
    /**
     * The four entries have distinct ids, and each entry's estimatedCostMin is below its
     * estimatedCostMax. None of them sets urgency, so all take the FLEXIBLE default declared in
     * PreventiveMaintenanceReminder. The list is read-only, so callers cannot add or remove
     * reminders through it.
     */
    val defaultReminders = listOf(
        PreventiveMaintenanceReminder(
            id = "prev_boiler",
            title = "Revisión anual de caldera y calefacción",
            seasonLabel = "OTONO / INVIERNO",
            recommendedInterval = "Cada 12 meses (RITE)",
            summary = "Limpieza de quemador, purgado de radiadores, control de presión y análisis de combustión.",
            category = ServiceCategory.CLIMATE,
            estimatedCostMin = 65,
            estimatedCostMax = 110
        ),
        PreventiveMaintenanceReminder(
            id = "prev_ac",
            title = "Limpieza de filtros y carga A/C",
            seasonLabel = "PRIMAVERA / VERANO",
            recommendedInterval = "Antes del verano",
            summary = "Desinfección antibacteriana de split interior, limpieza de condensadora y comprobación de gas.",
            category = ServiceCategory.CLIMATE,
            estimatedCostMin = 55,
            estimatedCostMax = 95
        ),
        PreventiveMaintenanceReminder(
            id = "prev_elec",
            title = "Test de cuadro eléctrico y diferencial",
            seasonLabel = "SEGURIDAD HOGAR",
            recommendedInterval = "Cada 24 meses",
            summary = "Verificación de sensibilidad de diferenciales, apriete de bornes y revisión de toma de tierra.",
            category = ServiceCategory.ELECTRICITY,
            estimatedCostMin = 50,
            estimatedCostMax = 90
        ),
        PreventiveMaintenanceReminder(
            id = "prev_pool",
            title = "Puesta a punto de depuradora y piscina",
            seasonLabel = "TEMPORADA BAÑO",
            recommendedInterval = "Anual (Mayo / Junio)",
            summary = "Revisión de bomba, lavado de filtro de arena/vidrio y calibración de pH y clorador salino.",
            category = ServiceCategory.POOL_CLEANING,
            estimatedCostMin = 75,
            estimatedCostMax = 140
        )
    )
}
