/*
 * Links a freshly registered account to cloud sync, using the current non-blank cloud uid or,
 * failing that, a sign-in with a pending Google ID token.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

suspend fun MainViewModel.registeredClientSync(
    account: UserAccountEntity,
    pending: SocialRegistrationPrefill?
) {
    var uid = cloudSyncRepository.currentUid()?.takeIf { it.isNotBlank() }
    // Without a cloud session, sign in with the pending Google ID token if there is one
    if (uid == null && pending?.provider == "GOOGLE") {
        val idToken = pending.idToken
        if (!idToken.isNullOrBlank()) {
            uid = cloudSyncRepository.signInFirebaseWithGoogleIdToken(idToken).getOrNull()
        }
    }
    // A failed sign-in becomes null through getOrNull, so sync is skipped without any error.
    val synced = uid ?: return
    startCloudRealtimeSync(synced)
    cloudSyncRepository.syncUserProfile(account)
    refreshIntegrationsStatus()
}
