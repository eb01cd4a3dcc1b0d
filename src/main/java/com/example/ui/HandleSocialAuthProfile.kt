/*
 * Turns a social sign-in profile into one of five outcomes, each reported through onResult exactly
 * once: a block for one fixed director email, a registration prefill when no account exists, a
 * refusal for ADMIN accounts, a password prompt when the profile has no ID token, or a full
 * session start. Only the last passes true. The prefill path writes _socialPrefill and the session
 * path clears it, so a stale prefill does not outlive a login.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity
import com.example.data.model.UserRole
import com.example.data.security.CybersecurityEngine
import com.example.ui.auth.SocialAuthProfile
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun MainViewModel.handleSocialAuthProfileFlow(
    scope: CoroutineScope,
    profile: SocialAuthProfile,
    preferredRole: String,
    onResult: (Boolean, String) -> Unit
) {
    val cleanEmail = profile.email.trim()
    // The director account may only sign in manually with its password.
    if (cleanEmail.equals("director@mail.example", ignoreCase = true)) {
        repository.logSecurityEvent(
            "DIRECTOR_SOCIAL_LOGIN_BLOCKED",
            cleanEmail,
            "127.0.0.1",
            "Intento de inicio social sin contraseña bloqueado para el Director General.",
            "WARNING"
        )
        onResult(
            false,
            "🔒 El acceso de Administrador es exclusivo iniciando sesión manualmente con tu Gmail y tu contraseña preestablecida."
        )
        return
    }

    val persisted: UserAccountEntity? = repository.getAccountByEmail(cleanEmail)
        ?: repository.ensureSeedAccountMaterialized(cleanEmail, _isDemoModeEnabled.value)
    if (persisted == null) {
        // nextInt(900000) yields 0 to 899999, so the number always has six digits: 0 gives 100000,
        // 899999 gives 999999, and the password becomes for example "Sg#100000!".
        val generatedNumber = SecureRandom().nextInt(900000) + 100000
        val generatedPass = "Sg#$generatedNumber!"
        val resolvedName = profile.fullName.trim().ifBlank {
            // With no profile name, the local part of the email stands in: "ana.lopez" becomes
            // "ana lopez".
            cleanEmail.substringBefore("@").replace(".", " ").trim()
        }
        _socialPrefill.value = SocialRegistrationPrefill(
            provider = profile.provider,
            fullName = resolvedName,
            email = cleanEmail,
            phone = profile.phone.trim(),
            businessNameSuggestion = if (preferredRole == "PRO") "$resolvedName Servicios" else "",
            suggestedPassword = generatedPass,
            targetTab = preferredRole,
            idToken = profile.idToken
        )
        repository.logSecurityEvent(
            "SOCIAL_PREFILL_${profile.provider}",
            cleanEmail,
            "127.0.0.1",
            "Campos de registro autocompletados automáticamente desde ${profile.provider} para $resolvedName."
        )
        onResult(false, "Datos de ${profile.provider} cargados automáticamente en el formulario de registro.")
        return
    }

    // Checked only after the lookup, so an ADMIN account that exists or was just seeded is refused
    // before any session state is touched.
    if (persisted.role == "ADMIN") {
        onResult(false, "🔒 El acceso de Administrador requiere correo y contraseña exclusivos.")
        return
    }

    // Only a provider's ID token proves the account: a profile without one (such as the email of
    // a callback link) signs in with the account's password.
    if (profile.idToken.isNullOrBlank()) {
        onResult(false, "🔒 Ya existe una cuenta con ${persisted.email}: inicia sesión con tu contraseña.")
        return
    }

    setRememberEmail(true, persisted.email)
    CybersecurityEngine.recordSuccessfulLogin(persisted.email)
    // Clears any prefill left by an earlier unregistered attempt.
    _socialPrefill.value = null
    _currentAccount.value = persisted
    val resolvedRole = when (persisted.role) {
        "PRO" -> {
            repository.syncProSettingsIdentityPreservingPlan(
                persisted.name,
                persisted.businessName,
                persisted.trialTier.ifBlank { null }
            )
            UserRole.B2B_PRO
        }
        else -> UserRole.B2C_CLIENT
    }
    _currentRole.value = resolvedRole
    persistActiveSession(persisted, resolvedRole)
    centerHyperlocalOnPostalCodeIfInactive(persisted.postalCode)
    // Launched, not awaited: logging, closing the dialog and onResult run without waiting for it.
    scope.launch { handleSocialAuthProfileWithTimeout(profile, this@handleSocialAuthProfileFlow, persisted) }
    repository.logSecurityEvent(
        "SOCIAL_LOGIN_${profile.provider}",
        persisted.email,
        "127.0.0.1",
        "Acceso automático con ${profile.provider} para ${persisted.name} (${persisted.role})."
    )
    closeAccountAuthDialog()
    onResult(true, "¡Sesión iniciada con ${profile.provider} como ${persisted.name}!")
}
