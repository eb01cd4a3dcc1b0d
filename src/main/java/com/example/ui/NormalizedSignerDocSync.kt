/*
 * Pushes the given user account record to the cloud as a user profile.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

internal class NormalizedSignerDocSync(
    private val viewModel: MainViewModel,
    private val refreshed: UserAccountEntity
) {
    suspend fun execute() {
        viewModel.cloudSyncRepository.syncUserProfile(refreshed)
    }
}
