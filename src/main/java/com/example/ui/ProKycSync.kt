/*
 * Syncs the stored pro settings once through firestorePlatformSync, and skips this when none
 * exist.
 */
package com.example.ui

internal suspend fun MainViewModel.runProKycSync() {
    val settings = repository.getProSettingsOnce()
    if (settings != null) {
        firestorePlatformSync.syncProSettings(settings)
    }
}
