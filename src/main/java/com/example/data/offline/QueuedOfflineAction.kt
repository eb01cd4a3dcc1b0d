package com.example.data.offline

// ==========================================
// MODELOS / DATA CLASSES
// ==========================================

/**
 * Representa una acción operativa que fue bloqueada o registrada local temporalmente mientras el dispositivo no tenía red.
 */
data class QueuedOfflineAction(
    val id: String = "offline_act_" + System.currentTimeMillis() + "_" + (1000..9999).random(),
    val timestamp: Long = System.currentTimeMillis(),
    val actionType: OfflineActionType,
    val title: String,
    val summary: String,
    val payloadJson: String = "" // Snapshot de datos relevantes
)
