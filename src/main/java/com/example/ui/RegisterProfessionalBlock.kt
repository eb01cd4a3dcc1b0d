/*
 * Registers a professional account and makes it the active B2B_PRO session. Before registering, it
 * rejects the reserved administrator address, an email that already has an account, and an invalid
 * NIF/CIF, reporting each through onResult. Once the account is stored, the session state is set
 * and the auth dialog closed. Cloud sign-in and profile syncing then run in a child coroutine of
 * the receiver scope, so the success callback fires without waiting for them.
 */
package com.example.ui

import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.verification.ClientAutoVerificationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Address reserved for the director's administrator account; professionals cannot register with it.
private const val ADMIN_EMAIL = "director@mail.example"

internal class RegisterProfessionalBlock(
    private val viewModel: MainViewModel,
    private val email: String,
    private val nifCif: String,
    private val name: String,
    private val password: String,
    private val businessName: String,
    private val category: String,
    private val liabilityInsuranceNumber: String,
    private val licenseOrCertificate: String,
    private val phone: String,
    private val neighborhood: String,
    private val planTier: SubscriptionTier,
    private val postalCode: String,
    private val onResult: (Boolean, String) -> Unit,
) {
    suspend fun CoroutineScope.execute() {
        if (email.trim().equals(ADMIN_EMAIL, ignoreCase = true)) {
            onResult(false, "Este correo está reservado exclusivamente al Administrador Director.")
            return
        }

        val existingAccount = viewModel.repository.getAccountByEmail(email)
        if (existingAccount != null) {
            onResult(false, "Ya existe una cuenta profesional con este correo.")
            return
        }

        // A blank NIF/CIF is accepted and stored as an empty string. Otherwise the validator's
        // normalized form is stored, and a failed check returns its message before any account is
        // created.
        val normalizedNifCif =
            if (nifCif.isNotBlank()) {
                val cifCheck = ClientAutoVerificationEngine.validateIdentityDocument(nifCif)
                if (!cifCheck.isValid) {
                    onResult(false, cifCheck.message)
                    return
                }
                cifCheck.normalizedDocument
            } else {
                ""
            }

        val newAccount =
            viewModel.repository.registerProfessionalAccount(
                name = name,
                email = email,
                password = password,
                businessName = businessName,
                nifCif = normalizedNifCif,
                category = category,
                liabilityInsuranceNumber = liabilityInsuranceNumber,
                licenseOrCertificate = licenseOrCertificate,
                phone = phone,
                neighborhood = neighborhood,
                tier = planTier,
                postalCode = postalCode,
            )

        // The prefill is read before it is cleared because the launched coroutine needs it later
        // for the Google sign-in fallback.
        val pendingSocialPrefillSnapshot = viewModel._socialPrefill.value
        viewModel._socialPrefill.value = null
        viewModel._currentAccount.value = newAccount
        viewModel._currentRole.value = UserRole.B2B_PRO
        viewModel.persistActiveSession(newAccount, UserRole.B2B_PRO)
        viewModel.centerHyperlocalOnPostalCodeIfInactive(newAccount.postalCode)
        viewModel.closeAccountAuthDialog()

        // This starts concurrently in the caller's scope, so onResult below is called before any
        // of this sync finishes.
        launch {
            // An existing non-blank Firebase uid is used first. Otherwise it signs in with the
            // snapshot's Google id token, but only when the provider is "GOOGLE" and the token is
            // non-blank. A failed sign-in gives null.
            val firebaseUid =
                viewModel.cloudSyncRepository.currentUid()?.takeIf { it.isNotBlank() }
                    ?: pendingSocialPrefillSnapshot
                        ?.takeIf { it.provider == "GOOGLE" && !it.idToken.isNullOrBlank() }
                        ?.let { pendingPrefill ->
                            viewModel.cloudSyncRepository.signInFirebaseWithGoogleIdToken(pendingPrefill.idToken!!)
                                .getOrNull()
                        }
            // Realtime sync, the user profile upload and the integrations refresh need a uid, so
            // they are skipped when sign-in produced none.
            if (firebaseUid != null) {
                viewModel.startCloudRealtimeSync(firebaseUid)
                viewModel.cloudSyncRepository.syncUserProfile(newAccount)
                viewModel.refreshIntegrationsStatus()
            }

            // The professional profile and pro settings syncs run whether or not a uid was
            // obtained.
            viewModel.repository.getProfessionalById(newAccount.id)?.let { professional ->
                viewModel.firestoreSocialSync.syncProfessionalProfile(
                    professional,
                    newAccount,
                    viewModel._appLanguage.value,
                )
            }
            viewModel.repository.getProSettingsOnce()?.let { proSettings ->
                viewModel.firestorePlatformSync.syncProSettings(proSettings)
            }
        }

        onResult(true, "¡Cuenta profesional registrada y activada con éxito en el plan ${planTier.title}!")
    }
}
