/*
 * Propagates a saved public profile: the account goes to cloud user-profile sync when present,
 * then settings and the professional profile in the current language.
 */
package com.example.ui

import com.example.data.repository.SoluhogarRepository

internal suspend fun MainViewModel.syncProfessionalPublicProfile(
    saveResult: SoluhogarRepository.ProPublicProfileSaveResult,
) {
    saveResult.account?.let { acc ->
        cloudSyncRepository.syncUserProfile(acc)
    }
    firestorePlatformSync.syncProSettings(saveResult.settings)
    firestoreSocialSync.syncProfessionalProfile(
        saveResult.professional,
        saveResult.account,
        _appLanguage.value,
    )
}
