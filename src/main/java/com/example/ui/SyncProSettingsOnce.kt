/*
 * Reads pro settings once, uploading them, or returns silently when none exist.
 */
package com.example.ui

internal suspend fun MainViewModel.syncProSettingsOnce() {
    val ent = repository.getProSettingsOnce() ?: return
    firestorePlatformSync.syncProSettings(ent)
}
