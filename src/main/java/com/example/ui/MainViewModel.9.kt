/*
 * Holds the session's role and account in state flows and sends each user action into a coroutine
 * on viewModelScope. Those actions are forum voting and deletion, password and social sign-in,
 * client and professional registration, and client data verification. Most actions hand off to
 * helper functions that receive this view model as viewModelHost. Where a repository write is
 * followed by a notification, the write is awaited first and the notification is launched as a
 * child coroutine. Results reach the caller through onResult callbacks that carry a success flag
 * and a user-facing message.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserAccountEntity
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.repository.SoluhogarRepository
import com.example.data.verification.ClientAutoVerificationEngine
import com.example.ui.auth.SocialAuthProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each view model instance builds its own repository from the application context.
     */
    private val repository = SoluhogarRepository(application)

    /**
     * The role starts as CLIENT, and this value is what verifyCurrentClientData passes when it
     * persists the session.
     */
    private val _currentRole = MutableStateFlow(UserRole.CLIENT)
    /**
     * Null means no account is signed in, and verifyCurrentClientData refuses to run in that
     * state.
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Holds the prefill data for social registration, and clearSocialPrefill resets it to null.
     */
    private val _socialPrefill = MutableStateFlow<SocialRegistrationPrefill?>(null)
    private val _showProGamificationDialog = MutableStateFlow(false)
    /**
     * Exposed read-only, so only openProGamificationDialog and closeProGamificationDialog change
     * the dialog's visibility.
     */
    val showProGamificationDialog: StateFlow<Boolean> = _showProGamificationDialog

    fun upvoteForumPost(postId: String) {
        viewModelScope.launch {
            repository.upvoteForumPost(postId)
            // The notification runs as a child coroutine started only after the upvote call
            // returns, so it never runs ahead of the stored vote.
            launch {
                notifyForumPostUpvoted(
                                    viewModelHost = this@MainViewModel,
                                    postId = postId
                                )
            }
        }
    }

    fun deleteForumPost(postId: String) {
        viewModelScope.launch {
            // Sessions that are not director-admin sessions return here without deleting anything
            // and without any callback.
            if (!isDirectorAdminSession()) {
                return@launch
            }
            repository.deleteForumPost(postId)
            launch {
                notifyForumPostDeleted(
                                    viewModelHost = this@MainViewModel,
                                    postId = postId
                                )
            }
        }
    }

    fun openProGamificationDialog() {
        _showProGamificationDialog.value = true
    }

    fun closeProGamificationDialog() {
        _showProGamificationDialog.value = false
    }

    /**
     * The rememberMe flag is passed through to loginAccount together with the credentials and the
     * callback.
     */
    fun login(email: String, password: String, rememberMe: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            loginAccount(
                                reqEmail = email,
                                reqPassword = password,
                                onResult = onResult,
                                viewModelHost = this@MainViewModel,
                                rememberMe = rememberMe
                            )
        }
    }

    /**
     * preferredRole is a plain string that defaults to "CLIENT" and is forwarded unchanged.
     */
    fun handleSocialAuthProfile(
        profile: SocialAuthProfile,
        preferredRole: String = "CLIENT",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            handleSocialAuthProfileFlow(
                                profile = profile,
                                viewModelHost = this@MainViewModel,
                                onResult = onResult,
                                preferredRole = preferredRole
                            )
        }
    }

    fun clearSocialPrefill() {
        _socialPrefill.value = null
    }

    fun registerClient(name: String, email: String, password: String, onResult: (Boolean, String) -> Unit) {
        // Registration without verification data goes through the same path, with empty strings
        // for phone, DNI and postal code.
        registerClientWithAutoVerification(
            name = name,
            email = email,
            password = password,
            phone = "",
            dni = "",
            postalCode = "",
            onResult = onResult
        )
    }

    fun registerClientWithAutoVerification(
        name: String,
        email: String,
        password: String,
        phone: String,
        dni: String,
        postalCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            completeClientRegistration(
                reqEmail = email,
                onResult = onResult,
                postalCode = postalCode,
                reqDni = dni,
                reqPhone = phone,
                viewModelHost = this@MainViewModel,
                reqName = name,
                reqPassword = password
            )
        }
    }

    fun verifyCurrentClientData(
        dni: String,
        phone: String,
        postalCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // With no signed-in account, this reports failure with a message and stops before any
            // lookup.
            val currentAcc = _currentAccount.value ?: run {
                onResult(false, "No hay sesión iniciada.")
                return@launch
            }

            // The DNI is normalized by the engine before the uniqueness lookup, so the lookup and
            // the stored value share one form, while phone and postal code are only trimmed.
            val cleanDni = ClientAutoVerificationEngine.normalizeIdentityDocument(dni)
            val cleanPhone = phone.trim()
            val cleanCp = postalCode.trim()

            val existingDni = repository.getAccountByDni(cleanDni)
            // A match on the caller's own account id is allowed, so a client can re-verify the DNI
            // already on their account without being rejected as a duplicate.
            if (existingDni != null && existingDni.id != currentAcc.id) {
                onResult(false, "El documento de identidad ya se encuentra cotejado en otra cuenta de usuario.")
                return@launch
            }

            val existingPhone = repository.getAccountByPhone(cleanPhone)
            if (existingPhone != null && existingPhone.id != currentAcc.id) {
                onResult(false, "El número de teléfono ya pertenece a otra cuenta de usuario.")
                return@launch
            }

            // Name and email come from the stored account, and only the DNI, phone and postal code
            // come from this call's input.
            val verification = ClientAutoVerificationEngine.verifyClientData(
                nombreCompleto = currentAcc.name,
                correoElectronico = currentAcc.email,
                telefonoMovil = cleanPhone,
                dniMutable = cleanDni,
                codigoPostal = cleanCp
            )

            // The DNI is checked before the phone, so when both are invalid only the DNI status
            // message is returned, and postal code results never block the save here.
            if (!verification.isDniValid) {
                onResult(false, verification.dniStatus)
                return@launch
            }

            if (!verification.isPhoneValid) {
                onResult(false, verification.phoneStatus)
                return@launch
            }

            // The list of check results is stored as a single string joined with "|", for example
            // "a|b|c".
            repository.verifyAndApplyClientCredentials(
                accountId = currentAcc.id,
                dni = cleanDni,
                phone = cleanPhone,
                postalCode = cleanCp,
                score = verification.score,
                dniStatus = verification.badgeLabel,
                statusList = verification.checkSummaryList.joinToString("|")
            )

            // The account is reloaded by email so that the in-memory state shows the values just
            // written.
            val refreshed = repository.getAccountByEmail(currentAcc.email)
            _currentAccount.value = refreshed
            // If the reload finds no account, the session is not persisted and the map is not
            // recentred, yet the success callback below still runs.
            if (refreshed != null) {
                persistActiveSession(refreshed, _currentRole.value)
                centerHyperlocalOnPostalCodeIfInactive(refreshed.postalCode)
                launch {
                    onClientVerified(
                                        viewModelHost = this@MainViewModel,
                                        refreshed = refreshed
                                    )
                }
            }
            // The message embeds the engine's score on a 0 to 100 scale, for example "(Puntuación:
            // 85/100)".
            onResult(true, "¡Datos cotejados y cuenta verificada con éxito! (Puntuación: ${verification.score}/100)")
        }
    }

    /**
     * When not given, planTier defaults to BASIC and postalCode to an empty string, and both are
     * forwarded along with the other fields.
     */
    fun registerProfessional(
        name: String,
        email: String,
        password: String,
        businessName: String,
        nifCif: String,
        category: String,
        liabilityInsuranceNumber: String,
        licenseOrCertificate: String,
        phone: String,
        neighborhood: String,
        planTier: SubscriptionTier = SubscriptionTier.BASIC,
        postalCode: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            completeProfessionalRegistration(
                reqEmail = email,
                onResult = onResult,
                viewModelHost = this@MainViewModel,
                nifCif = nifCif,
                reqName = name,
                reqPassword = password,
                businessName = businessName,
                category = category,
                liabilityInsuranceNumber = liabilityInsuranceNumber,
                licenseOrCertificate = licenseOrCertificate,
                phone = phone,
                neighborhood = neighborhood,
                planTier = planTier,
                postalCode = postalCode
            )
        }
    }

}
