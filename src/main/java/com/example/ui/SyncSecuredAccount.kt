/*
 * Hands the account to the cloud repository's profile sync.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

suspend fun MainViewModel.syncSecuredAccount(securedAccount: UserAccountEntity) {
    cloudSyncRepository.syncUserProfile(securedAccount)
}
