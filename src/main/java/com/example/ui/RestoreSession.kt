/*
 * Restores a saved login after seeding the admin account, plan configs and optional demo data,
 * then matches the stored session to an account row. Lookup failures leave the user signed out,
 * and the restoring flag is cleared in finally on every path.
 */
package com.example.ui

import android.app.Application

import com.example.background.SoluhogarBackgroundEngine
import com.example.data.local.UserAccountEntity
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.preferences.StoredUserSession

suspend fun MainViewModel.restoreSession(initialSavedSession: StoredUserSession?, app: Application) {
    try {
        runCatching {
            repository.ensureDirectorAdminRegistered()
            repository.ensureDefaultPlanConfigs()
            if (_isDemoModeEnabled.value) {
                repository.ensureDemoExamplesPresentIfEnabled()
            }
        }
        val saved = initialSavedSession ?: return
        // Skip restoring when the user already acted on the session or an account is set, so stale
        // saved data never overrides a newer choice.
        if (hasExplicitSessionAction || _currentAccount.value != null) return
        runCatching {
            // Resolve saved row by id or email; the seed is simulated in demo mode or for the reserved admin email
            var account: UserAccountEntity? = repository.getAccountById(saved.accountId)
            if (account == null) account = repository.getAccountByEmail(saved.email)
            if (account == null) {
                val simulatedForResolve = _isDemoModeEnabled.value ||
                    saved.email.equals("director@mail.example", ignoreCase = true)
                account = repository.ensureSeedAccountMaterialized(saved.email, simulatedForResolve)
            }
            // Checked again because the suspending lookups above can interleave with a login or
            // logout made meanwhile.
            if (hasExplicitSessionAction || _currentAccount.value != null) return@runCatching
            // An unresolved account, or an admin role on any email but the reserved one, drops the
            // stored session instead of restoring it.
            if (account == null ||
                (account.role.equals("ADMIN", ignoreCase = true) &&
                    !account.email.equals("director@mail.example", ignoreCase = true))
            ) {
                AppPreferencesManager.clearActiveSession(app)
                return@runCatching
            }
            val role: UserRole =
                if (account.role == "ADMIN") {
                    // Admins reopen in their last UI role: a saved "B2B_PRO" gives
                    // UserRole.B2B_PRO, while a missing or unknown value falls back to the
                    // executive dashboard.
                    when (saved.activeUiRole) {
                        "B2C_CLIENT" -> UserRole.B2C_CLIENT
                        "B2B_PRO" -> UserRole.B2B_PRO
                        else -> UserRole.EXECUTIVE_DASHBOARD
                    }
                } else if (account.role == "PRO") {
                    UserRole.B2B_PRO
                } else {
                    UserRole.B2C_CLIENT
                }
            _currentAccount.value = account
            _currentRole.value = role
            centerHyperlocalOnPostalCodeIfInactive(account.postalCode)
            SoluhogarBackgroundEngine.schedulePeriodicSync(app)
        }
    } finally {
        _isRestoringSession.value = false
    }
}
