/*
 * Registers a client in a fixed order. It rejects the reserved administrator email, then any
 * duplicate email, document or phone, then fields that automatic verification marks invalid. On
 * success it stores the account with its verification results and makes it the active client
 * session. It then launches cloud sync in the given scope without awaiting it. Every outcome is
 * reported through onResult.
 */
package com.example.ui

import com.example.data.model.UserRole
import com.example.data.verification.ClientAutoVerificationEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun MainViewModel.clientRegistration(
    scope: CoroutineScope,
    name: String,
    email: String,
    password: String,
    phone: String,
    postalCode: String,
    dni: String,
    onResult: (Boolean, String) -> Unit
) {
    val emailClean = email.trim()
    // The address is trimmed and compared ignoring case, so padding or capitals cannot get around
    // the reserved address.
    if (emailClean.equals("director@mail.example", ignoreCase = true)) {
        onResult(false, "Este correo está reservado exclusivamente al Administrador Director.")
        return
    }

    val dniClean = ClientAutoVerificationEngine.normalizeIdentityDocument(dni)
    val phoneClean = phone.trim()
    val postalCodeClean = postalCode.trim()

    val existingEmailAccount = repository.getAccountByEmail(emailClean)
    if (existingEmailAccount != null) {
        onResult(false, "El correo electrónico ya está registrado en ServiCasa. Inicia sesión.")
        return
    }

    // Document and phone are optional, so their uniqueness and validity checks run only when a
    // non-blank value was given.
    if (dniClean.isNotBlank()) {
        val existingDni = repository.getAccountByDni(dniClean)
        if (existingDni != null) {
            onResult(false, "El documento '$dniClean' ya está registrado y cotejado en otra cuenta de usuario.")
            return
        }
    }

    if (phoneClean.isNotBlank()) {
        val existingPhone = repository.getAccountByPhone(phoneClean)
        if (existingPhone != null) {
            onResult(false, "El número de teléfono ya está registrado por otro usuario en ServiCasa.")
            return
        }
    }

    val verificationResult = ClientAutoVerificationEngine.verifyClientData(name, emailClean, phoneClean, dniClean, postalCodeClean)
    if (dniClean.isNotBlank() && !verificationResult.isDniValid) {
        onResult(false, verificationResult.dniStatus)
        return
    }
    if (phoneClean.isNotBlank() && !verificationResult.isPhoneValid) {
        onResult(false, verificationResult.phoneStatus)
        return
    }
    // Unlike document and phone, email validity is always required, and it is checked last.
    if (!verificationResult.isEmailValid) {
        onResult(false, verificationResult.emailStatus)
        return
    }
    // Check summaries are stored as one pipe-joined string.
    val verificationLogs = verificationResult.checkSummaryList.joinToString("|")
    val account = repository.registerClientAccount(
        name,
        emailClean,
        password,
        phoneClean,
        dniClean,
        postalCodeClean,
        verificationResult.isValid,
        verificationResult.score,
        verificationResult.badgeLabel,
        verificationLogs
    )

    // The prefill is read before it is cleared, so the pending social token still reaches the
    // background sync.
    val pendingSocial = _socialPrefill.value
    _socialPrefill.value = null
    _currentAccount.value = account
    _currentRole.value = UserRole.B2C_CLIENT
    persistActiveSession(account, UserRole.B2C_CLIENT)
    centerHyperlocalOnPostalCodeIfInactive(account.postalCode)
    closeAccountAuthDialog()
    // Registration counts as successful even if this cloud sign-in or sync later finds no uid.
    scope.launch {
        registeredClientSync(account, pendingSocial)
    }

    // A false isValid does not block account creation; it only selects the plain success message.
    val successMessage = if (verificationResult.isValid) {
        "¡Cuenta creada y Verificada Automáticamente! (Puntuación de Confianza: ${verificationResult.score}/100)."
    } else {
        "Cuenta de cliente creada correctamente."
    }
    onResult(true, successMessage)
}
