/*
 * Runs password recovery for an email inside a coroutine on the caller's scope, reporting one
 * outcome through onResult on each path that completes. A fixed director address, ADMIN-role
 * accounts and unknown addresses are refused. For other accounts it makes a six-digit code with a
 * fifteen-minute deadline, asks the external connector to email it, and stores the
 * RecoveryEmailDispatch in activeRecoveryCodes. It then logs a security event, posts a
 * notification and syncs it to the cloud.
 */
package com.example.ui

import com.example.data.remote.ExternalServiceConnectors
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Solicita el envío del código de recuperación de contraseña mediante correo electrónico.
 */
fun MainViewModel.requestPasswordRecoveryEmail(
    scope: CoroutineScope,
    email: String,
    onResult: (success: Boolean, message: String, dispatch: RecoveryEmailDispatch?) -> Unit
) {
    scope.launch {
        val trimmedEmail = email.trim()
        // Only a minimal shape check: " ana@x " trims to "ana@x" and passes, while "ana" or an
        // all-space string fails before any repository call.
        if (trimmedEmail.isBlank() || !trimmedEmail.contains("@")) {
            onResult(false, "Por favor introduce un correo electrónico válido.", null)
            return@launch
        }

        // Case-insensitive match on one fixed address; the attempt is recorded as a WARNING
        // security event before the refusal is returned.
        if (trimmedEmail.equals("director@mail.example", ignoreCase = true)) {
            repository.logSecurityEvent(
                eventType = "DIRECTOR_RECOVERY_BLOCKED",
                email = trimmedEmail,
                ipAddress = "127.0.0.1",
                details = "Recuperación pública por OTP bloqueada para proteger la cuenta exclusiva de Administrador.",
                severity = "WARNING"
            )
            onResult(
                false,
                "🔒 La cuenta exclusiva de Administrador solo permite acceso directo con tu Gmail y tu contraseña preestablecida.",
                null
            )
            return@launch
        }

        // When no stored account matches, falls back to ensureSeedAccountMaterialized with the
        // current demo-mode flag; the request is rejected only if both return null.
        val account = repository.getAccountByEmail(trimmedEmail) ?: repository.ensureSeedAccountMaterialized(trimmedEmail, _isDemoModeEnabled.value)
        if (account == null) {
            repository.logSecurityEvent(
                "PASSWORD_RECOVERY_UNKNOWN_EMAIL",
                trimmedEmail,
                "127.0.0.1",
                "Solicitud de recuperación rechazada: correo no registrado ($trimmedEmail).",
                "WARNING"
            )
            onResult(false, "No existe ninguna cuenta registrada asociada a este correo electrónico.", null)
            return@launch
        }

        // Any other account whose role is ADMIN gets the same refusal, though this branch records
        // no security event.
        if (account.role == "ADMIN") {
            onResult(
                false,
                "🔒 La cuenta exclusiva de Administrador solo permite acceso directo con tu Gmail y tu contraseña preestablecida.",
                null
            )
            return@launch
        }

        // nextInt(900000) yields 0..899999, so the code always falls in 100000..999999 and has
        // exactly six digits, matching the messages below.
        val generatedCode = (100000 + SecureRandom().nextInt(900000)).toString()
        // 15 × 60 × 1000 = 900,000 ms, so expiry is the absolute epoch time fifteen minutes from
        // now.
        val expiry = System.currentTimeMillis() + (15 * 60 * 1000L)
        val subject = "SOLUHOGAR • Código de recuperación de contraseña: $generatedCode"
        val body = buildString {
            appendLine("Hola ${account.name},")
            appendLine()
            appendLine("Has solicitado restablecer tu contraseña en SOLUHOGAR.")
            appendLine("Tu código de verificación de seguridad es: $generatedCode")
            appendLine()
            appendLine("Este código es válido durante 15 minutos.")
            appendLine("Si no solicitaste este cambio, ignora este mensaje y revisa el Centro de Ciberseguridad.")
            appendLine()
            append("Atentamente,\nEquipo de Seguridad SOLUHOGAR")
        }

        // Intentar envío por API en la nube
        val cloudEmailResult = ExternalServiceConnectors.sendTransactionalEmail(
            toEmail = account.email,
            toName = account.name,
            subject = subject,
            textBody = body,
            otpCode = generatedCode,
            category = "PASSWORD_RECOVERY"
        )

        // The dispatch bundles the code, message and deadline; sentViaCloud records whether the
        // connector reported cloud delivery.
        val dispatch = RecoveryEmailDispatch(
            recipientEmail = account.email,
            recipientName = account.name,
            code = generatedCode,
            subject = subject,
            body = body,
            expiresAtMillis = expiry,
            sentViaCloud = cloudEmailResult.sentViaCloud
        )
        // Stored under both the account's email and the typed address, lowercased, so a later
        // lookup by either form finds the same dispatch; when they match, the second write just
        // replaces it with the same object.
        activeRecoveryCodes[account.email.lowercase()] = dispatch
        activeRecoveryCodes[trimmedEmail.lowercase()] = dispatch

        val logDetail = if (cloudEmailResult.sentViaCloud) {
            "Código OTP enviado por servidor de correo a ${account.email}."
        } else {
            "Enviado código de recuperación temporal al correo ${account.email}."
        }

        repository.logSecurityEvent(
            eventType = "PASSWORD_RECOVERY_EMAIL_SENT",
            email = account.email,
            ipAddress = "127.0.0.1",
            details = logDetail
        )

        repository.sendNotification(
            "📧 Correo de recuperación enviado",
            "Se ha generado un código temporal de recuperación para ${account.email}.",
            account.role,
            "SECURITY",
            account.id
        )

        // A child launch lets the cloud sync run concurrently, so onResult below does not wait for
        // it.
        launch {
            cloudSyncRepository.syncUserNotification(
                notifId = "rec_${account.id}_${System.currentTimeMillis()}",
                title = "📧 Correo de recuperación enviado",
                message = "Se ha generado un código temporal de recuperación para ${account.email}.",
                type = "SECURITY",
                targetRole = account.role,
                isRead = false
            )
        }

        val finalMsg = if (cloudEmailResult.sentViaCloud) {
            "✅ Código de verificación de 6 dígitos enviado automáticamente a ${account.email}."
        } else {
            "Se ha enviado un código de verificación de 6 dígitos al correo ${account.email}."
        }
        // El contenido del correo (con el código) solo se devuelve a la interfaz en modo demostración;
        // fuera de él, el código solo llega al buzón del titular de la cuenta.
        onResult(true, finalMsg, dispatch.takeIf { _isDemoModeEnabled.value })
    }
}
