/*
 * Reads the stored pro settings once and sends them to platform sync, doing nothing when none
 * exist.
 */
package com.example.ui

class ActivateWelcomeTrialSync(private val model: MainViewModel) {
    suspend operator fun invoke() {
        model.repository.getProSettingsOnce()?.let { currentSettings ->
            model.firestorePlatformSync.syncProSettings(currentSettings)
        }
    }
}
