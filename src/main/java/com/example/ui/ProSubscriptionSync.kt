/*
 * Pushes the current pro settings through firestorePlatformSync, and does nothing when none are
 * stored.
 */
package com.example.ui

internal suspend fun MainViewModel.runProSubscriptionSync() {
    val settings = repository.getProSettingsOnce()
    if (settings != null) {
        firestorePlatformSync.syncProSettings(settings)
    }
}
