package com.example.ui

import com.example.data.local.ProSettingsEntity
import com.example.data.local.UserAccountEntity

// A PRO account decides by its own subscription; otherwise the PRO settings decide.
suspend fun MainViewModel.isProSubscriptionLocked(
    settings: ProSettingsEntity?,
    account: UserAccountEntity?
): Boolean {
    val now = System.currentTimeMillis()
    return if (account != null && account.role == "PRO") {
        account.isSubscriptionLocked(now)
    } else {
        settings?.isSubscriptionLocked(now) ?: false
    }
}
