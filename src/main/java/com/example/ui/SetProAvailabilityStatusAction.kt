/*
 * Pushes a professional's availability status to social sync, then re-sends stored pro settings to
 * platform sync, skipping that step when none are stored.
 */
package com.example.ui

import com.example.data.model.ProAvailabilityStatus

/**
 * Sincroniza el estado de disponibilidad del perfil profesional y reenvía sus ajustes.
 */
suspend fun setProAvailabilityStatusAction(
    model: MainViewModel,
    proId: String,
    status: ProAvailabilityStatus,
) {
    model.firestoreSocialSync.syncProfessionalAvailability(proId, status)
    model.repository.getProSettingsOnce()?.let { settings ->
        model.firestorePlatformSync.syncProSettings(settings)
    }
}
