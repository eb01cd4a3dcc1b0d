/*
 * Re-sends the stored pro settings to platform sync and does nothing when none are stored.
 */
package com.example.ui

/**
 * Sincroniza los ajustes profesionales actuales con la plataforma remota.
 */
suspend fun simulateSubscriptionOverdueAction(model: MainViewModel) {
    model.repository.getProSettingsOnce()?.let { settings ->
        model.firestorePlatformSync.syncProSettings(settings)
    }
}
