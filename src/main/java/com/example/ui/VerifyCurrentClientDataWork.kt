package com.example.ui

import com.example.data.local.UserAccountEntity

internal class VerifyCurrentClientDataWork(
    private val model: MainViewModel,
    private val updated: UserAccountEntity
) {
    suspend fun run() {
        // Sync the updated profile to the cloud
        model.cloudSyncRepository.syncUserProfile(updated)
    }
}
