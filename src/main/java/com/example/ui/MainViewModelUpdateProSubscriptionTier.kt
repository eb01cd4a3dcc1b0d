/*
 * Re-syncs the pro settings, then syncs the professional's profile with a freshly read account and
 * the current app language.
 */
package com.example.ui

@Suppress("FunctionName")
suspend fun MainViewModel.syncProSubscriptionTier(accountId: String, proId: String) {
    // Skipped when no settings exist, but the profile sync below still runs.
    repository.getProSettingsOnce()?.let { entity ->
        firestorePlatformSync.syncProSettings(entity)
    }
    // Re-read the account and professional so the synced profile reflects the new tier
    val updatedAcc = repository.getAccountById(accountId)
    // The profile sync is skipped when no professional matches proId.
    repository.getProfessionalById(proId)?.let { entity ->
        firestoreSocialSync.syncProfessionalProfile(entity, updatedAcc, _appLanguage.value as String)
    }
}
