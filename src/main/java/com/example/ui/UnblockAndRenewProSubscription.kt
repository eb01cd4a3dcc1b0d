/*
 * Unblocks and renews a subscription, refreshes the cached current account if it was the target,
 * then launches a settings sync and reports success.
 */
package com.example.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun MainViewModel.unblockAndRenewProSubscription(
    scope: CoroutineScope,
    accountId: String?,
    months: Int,
    onResult: (Boolean, String) -> Unit
) {
    // A null accountId uses the current account; e.g. current id "usr_pro_7" targets itself, while
    // a non-PRO "usr_9" maps to "pro_1".
    val targetId = accountId ?: _currentAccount.value?.id
    // Accounts that are not pro accounts fall back to the default pro id
    val targetPro = if (targetId != null && (targetId.startsWith("usr_pro_") || targetId.startsWith("pro_"))) targetId
    else if (targetId != null && _currentAccount.value?.role == "PRO") targetId
    else "pro_1"

    repository.unblockAndRenewProSubscription(targetPro, targetId, months)

    if (targetId != null && targetId == _currentAccount.value?.id) {
        val updatedAcc = repository.getAccountById(targetId)
        if (updatedAcc != null) {
            _currentAccount.value = updatedAcc
        }
    }

    scope.launch {
        syncProSettingsOnce()
    }
    // Runs before the launched sync completes, and always passes true.
    onResult(true, "✅ Suscripción renovada por $months mes(es). Cuenta desbloqueada.")
}
