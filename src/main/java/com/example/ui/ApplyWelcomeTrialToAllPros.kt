/*
 * Pushes the stored pro settings once to platform sync, and does nothing when none are stored.
 */
package com.example.ui

suspend fun applyWelcomeTrialToAllPros(model: MainViewModel) {
    val settings = model.repository.getProSettingsOnce() ?: return
    model.firestorePlatformSync.syncProSettings(settings)
}
