/*
 * Pushes the stored pro settings, then the account's professional profile in the current app
 * language; a missing account skips only the profile push.
 */
package com.example.ui

internal suspend fun MainViewModel.reviewProKycByAdminBody(accountId: String) {
    repository.getProSettingsOnce()?.let { settings ->
        firestorePlatformSync.syncProSettings(settings)
    }
    val account = repository.getAccountById(accountId) ?: return
    repository.getProfessionalById(account.id)?.let { professional ->
        firestoreSocialSync.syncProfessionalProfile(
            professional,
            account,
            _appLanguage.value,
        )
    }
}
