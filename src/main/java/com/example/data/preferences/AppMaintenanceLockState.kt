package com.example.data.preferences

// ==========================================
// MODELOS / DATA CLASSES
// ==========================================

data class AppMaintenanceLockState(
    val isLocked: Boolean = false,
    val title: String = "Mantenimiento Programado",
    val message: String = "La aplicación se encuentra temporalmente en mantenimiento para aplicar mejoras y correcciones. Volveremos en breve.",
    val estimatedReturnText: String = "",
    val updatedBy: String = "",
    val updatedAtMillis: Long = 0L
)
