/*
 * Logs a user in with email and password inside a coroutine scope and reports the outcome through
 * onResult as a success flag plus a user-facing message. The input is trimmed and rate-checked
 * first. It is then resolved to an account, creating a seed account if none exists, and admin
 * roles are restricted to the director address. Finally the password is checked against the stored
 * hash. Each rejection after the rate check records a failed attempt. Success records the login,
 * publishes the account and role, persists the session and starts cloud sync.
 */
package com.example.ui

import com.example.data.model.UserRole
import com.example.data.security.CybersecurityEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.passwordLogin(
    model: MainViewModel, email: String, password: String, rememberMe: Boolean, onResult: (Boolean, String) -> Unit
) {
    // Trimming both values means the rate-limit key, the lookup and the hash check all use the
    // same normalised strings.
    val cleanEmail = email.trim()
    val cleanPassword = password.trim()

    // Run strict Login Brute Force Check before connecting to the database
    val rateCheck = CybersecurityEngine.checkLoginRateLimit(cleanEmail)
    // A blocked address returns before any repository access, and this branch records no further
    // failed attempt.
    if (!rateCheck.isAllowed) {
        onResult(false, "🚨 Bloqueo de Ciberseguridad por Fuerza Bruta: Se han superado los 5 intentos fallidos permitidos. Acceso bloqueado temporalmente durante ${rateCheck.lockoutRemainingSeconds} segundos.")
        return
    }

    val repository = model.repository
    // The director account is ensured before the lookup so that it can be found below.
    if (cleanEmail.equals("director@mail.example", ignoreCase = true)) {
        repository.ensureDirectorAdminRegistered()
    }

    var account = repository.getAccountByEmail(cleanEmail)
    if (account == null) {
        // This runs only when the lookup found nothing, and the demo-mode flag is passed along. A
        // null result here still counts as a failed attempt.
        account = repository.ensureSeedAccountMaterialized(cleanEmail, model._isDemoModeEnabled.value)
    }
    if (account == null) {
        CybersecurityEngine.recordFailedLoginAttempt(cleanEmail)
        onResult(false, "No existe ninguna cuenta con ese correo electrónico.")
        return
    }
    
    // The role check comes before password verification, so an admin account under any other
    // address is rejected whatever password is given.
    if (account.role == "ADMIN" && !cleanEmail.equals("director@mail.example", ignoreCase = true)) {
        CybersecurityEngine.recordFailedLoginAttempt(cleanEmail)
        onResult(false, "El acceso de administrador es exclusivo para la cuenta autorizada del Director General.")
        return
    }

    val isCorrectPassword = CybersecurityEngine.verifyPassword(cleanPassword, account.passwordHash)

    if (isCorrectPassword) {
        // The returned account is used from here on, so the model state and the persisted session
        // hold this value rather than the original.
        val secureAccount = repository.upgradePasswordHashIfLegacy(account, cleanPassword)
        model.setRememberEmail(rememberMe, secureAccount.email)
        CybersecurityEngine.recordSuccessfulLogin(cleanEmail)
        model._socialPrefill.value = null
        model._currentAccount.value = secureAccount
        // Any role other than PRO or ADMIN maps to the client role.
        val loginRole = when (secureAccount.role) {
            "PRO" -> {
                repository.syncProSettingsIdentityPreservingPlan(
                    secureAccount.name,
                    secureAccount.businessName,
                    secureAccount.trialTier.takeIf { it.isNotBlank() }
                )
                UserRole.B2B_PRO
            }
            "ADMIN" -> UserRole.EXECUTIVE_DASHBOARD
            else -> UserRole.B2C_CLIENT
        }
        model._currentRole.value = loginRole
        model.persistActiveSession(secureAccount, loginRole)

        model.centerHyperlocalOnPostalCodeIfInactive(secureAccount.postalCode)

        repository.logSecurityEvent(
            "LOGIN_AUTH",
            secureAccount.email,
            "127.0.0.1",
            if (secureAccount.email.equals("director@mail.example", ignoreCase = true)) "Acceso autenticado de Director General: ${secureAccount.name}." else "Inicio de sesión verificado (${secureAccount.role}) para ${secureAccount.name}."
        )

        model.closeAccountAuthDialog()

        // Start realtime cloud sync for the signed-in user and sync the account in the background.
        model.cloudSyncRepository.currentUid()?.takeIf { it.isNotBlank() }?.let { uid ->
            model.startCloudRealtimeSync(uid)
            // The sync runs in a child coroutine, so onResult does not wait for it, and its
            // failures are only logged.
            launch {
                try {
                    model.syncSecuredAccount(secureAccount)
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Fallo en el Sync Atómico de Sesión: ${e.message}")
                }
            }
        }

        onResult(true, if (account.email.equals("director@mail.example", ignoreCase = true)) "¡Bienvenido Director General, Andrés Molina!" else "¡Bienvenido/a, ${account.name}!")
    } else {
        CybersecurityEngine.recordFailedLoginAttempt(cleanEmail)
        onResult(false, if (cleanEmail.equals("director@mail.example", ignoreCase = true)) "Contraseña incorrecta para la cuenta exclusiva de Administrador." else "Contraseña incorrecta. Puedes usar '¿Has olvidado tu contraseña?' para recibir un código en tu correo.")
    }
}
