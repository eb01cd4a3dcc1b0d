/*
 * Adds a password-reset step to MainViewModel that checks an emailed recovery code against the
 * view model's activeRecoveryCodes map, keyed by lowercased email. Input is trimmed and validated
 * first. The stored dispatch is then checked for presence, expiry and a matching code, and only
 * after that is the account loaded and its password replaced. Each outcome is reported once
 * through onResult as a success flag plus a user-facing message.
 */
package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.security.CybersecurityEngine
import kotlinx.coroutines.launch

/**
 * The checks run inside a coroutine in viewModelScope, and onResult is invoked from that coroutine
 * when they finish.
 */
fun MainViewModel.verifyRecoveryCodeAndResetPassword(
    email: String,
    code: String,
    newPassword: String,
    onResult: (Boolean, String) -> Unit
) {
    viewModelScope.launch {
        val targetEmail = email.trim()
        val codeClean = code.trim()
        val passClean = newPassword.trim()
        if (targetEmail.isBlank()) {
            onResult(false, "Introduce tu correo electrónico.")
            return@launch
        }
        // Only the length is checked, so any six characters pass here; "12345 " trims to five
        // characters and is rejected.
        if (codeClean.length != 6) {
            onResult(false, "Introduce el código de 6 dígitos enviado a tu correo.")
            return@launch
        }
        // The minimum applies after trimming, so surrounding spaces never count toward the length
        // and are not stored.
        if (passClean.length < 4) {
            onResult(false, "La nueva contraseña debe tener al menos 4 caracteres.")
            return@launch
        }

        // Lowercasing makes the lookup case-insensitive, but it only finds entries stored under
        // lowercase keys.
        val key = targetEmail.lowercase()
        val dispatch = activeRecoveryCodes[key]

        if (dispatch == null) {
            onResult(false, "No hay ningún código activo para este correo. Solicita uno nuevo.")
            return@launch
        }

        val now = System.currentTimeMillis()
        // An expired code is dropped the first time it is used, so any later attempt reports that
        // no code is active rather than that it expired.
        if (now > dispatch.expiresAtMillis) {
            activeRecoveryCodes.remove(targetEmail.lowercase())
            onResult(false, "El código de verificación ha caducado. Solicita un nuevo envío.")
            return@launch
        }

        if (dispatch.code != codeClean) {
            // A mistyped code may be entered again, but the third wrong one ends it, so the code
            // cannot be guessed by trying.
            if (dispatch.failedAttempts >= 2) activeRecoveryCodes.remove(key)
            else activeRecoveryCodes[key] = dispatch.copy(failedAttempts = dispatch.failedAttempts + 1)
            // The WARNING event is logged on every mismatch, whether or not this attempt also
            // removed the code.
            repository.logSecurityEvent(
                eventType = "PASSWORD_RECOVERY_INVALID_CODE",
                email = targetEmail,
                ipAddress = "127.0.0.1",
                details = "Código incorrecto introducido durante recuperación de contraseña.",
                severity = "WARNING"
            )
            onResult(false, "El código de verificación introducido no es correcto.")
            return@launch
        }

        // ¡Código correcto verificado!
        var account = repository.getAccountByEmail(dispatch.recipientEmail)
        // The account is found through the dispatch's recipient email, not the typed one. If none
        // exists, a seed account may be materialized using the demo-mode flag.
        if (account == null) {
            account = repository.ensureSeedAccountMaterialized(dispatch.recipientEmail, _isDemoModeEnabled.value)
        }

        // Las cuentas de administración y la cuenta protegida no se pueden restablecer por esta vía
        if (account == null || account.role == "ADMIN" || account.email.equals("cuenta.protegida@mail.example", ignoreCase = true)) {
            onResult(false, "No se permite restablecer esta cuenta por recuperación pública.")
            return@launch
        }

        // Actualizar contraseña
        repository.updatePassword(account.email, passClean)

        // Invalidar y eliminar los códigos de la lista activa
        activeRecoveryCodes.remove(targetEmail.lowercase())
        // This also removes the entry under the account's own email when it differs from the typed
        // key, so no code for that account stays usable after the reset.
        activeRecoveryCodes.remove(account.email.lowercase())

        // Registrar el acceso correcto en el motor de seguridad
        CybersecurityEngine.recordSuccessfulLogin(account.email)

        // Registrar evento de auditoría de seguridad
        repository.logSecurityEvent(
            eventType = "PASSWORD_RESET_VIA_EMAIL",
            email = account.email,
            ipAddress = "127.0.0.1",
            details = "Contraseña restablecida tras verificación por correo electrónico para ${account.email}."
        )

        onResult(true, "¡Contraseña verificada y actualizada! Ya puedes iniciar sesión con tu nueva clave.")
    }
}
