/*
 * Runs the post-sign-in steps for a social profile within 8 seconds. Google profiles with an ID
 * token sign in to Firebase first; then the existing account is synced and the integration status
 * refreshed.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity
import com.example.ui.auth.SocialAuthProfile
import kotlinx.coroutines.withTimeoutOrNull

suspend fun handleSocialAuthProfileWithTimeout(
    profile: SocialAuthProfile,
    viewModel: MainViewModel,
    existing: UserAccountEntity
) {
    // On timeout the block is cancelled and whatever steps remain are skipped, with no exception
    // thrown.
    withTimeoutOrNull(8_000L) {
        if (profile.provider == "GOOGLE" && !profile.idToken.isNullOrBlank()) {
            viewModel.cloudSyncRepository.signInFirebaseWithGoogleIdToken(profile.idToken)
                .getOrNull()
                ?.let { viewModel.startCloudRealtimeSync(it) }
        }
        viewModel.cloudSyncRepository.syncUserProfile(existing)
        viewModel.refreshIntegrationsStatus()
    }
}
