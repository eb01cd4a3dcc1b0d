/*
 * Holds the session account, platform bank account, fiscal selection and dialog flags as
 * StateFlows, and drives two quote actions: releasing escrow to the professional and confirming a
 * client's digital signature. Both actions run in viewModelScope, call the repository, start
 * follow-up work in child coroutines and report back through onResult with a success flag and a
 * user-facing message. Signing may first validate an identity document and attach it to the
 * current account, which refreshes _currentAccount before the quote is signed. The signature
 * dialog is opened by setting signatureTargetQuote and is cleared either explicitly or after a
 * successful signature.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.QuoteEntity
import com.example.data.local.UserAccountEntity
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.CloudSyncRepository
import com.example.data.repository.SoluhogarRepository
import com.example.data.verification.ClientAutoVerificationEngine
import com.example.util.PlatformBankAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SoluhogarRepository(
        AppDatabase.getDatabase(application).appDao(),
        AppDatabase.getDatabase(application),
        application
    )
    private val cloudSyncRepository = CloudSyncRepository(application)

    // ── Gestión de Sesión de Usuario (Auth) ───

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    
    // ── Datos de la Cuenta Bancaria de la Plataforma ───

    private val _platformBankAccount = MutableStateFlow<PlatformBankAccount?>(null)

    // ── Datos fiscales seleccionados para la liberación del pago ───

    private val _selectedFiscalTaxType = MutableStateFlow<String?>(null)
    private val _selectedFiscalTaxRate = MutableStateFlow<Double?>(null)

    // Variable que almacena el presupuesto que el cliente está revisando para firmar digitalmente
    private val _signatureTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val signatureTargetQuote: StateFlow<QuoteEntity?> = _signatureTargetQuote.asStateFlow()

    fun releaseEscrowToPro(
        quoteId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The bank account label is passed only when an account is loaded and reports
            // isConfigured; in every other case the release receives null.
            val bankAccount = _platformBankAccount.value?.takeIf { it.isConfigured }?.shortSummaryLabel()
            // The quote is read before the release, so the follow-up receives the quote as it was
            // before the release changed it.
            val quote = repository.getQuoteById(quoteId)
            val success = repository.releaseEscrowToPro(
                quoteId = quoteId,
                releaseToPlatformBankAccount = bankAccount,
                fiscalTaxType = _selectedFiscalTaxType.value,
                fiscalTaxRate = _selectedFiscalTaxRate.value
            )
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                if (quote != null) {
                    // The follow-up runs in a child coroutine, so the success callback does not
                    // wait for it, while the lifecycle sync above finishes before the callback.
                    launch { escrowReleaseFollowUp(quote) }
                }
                onResult(true, "✅ Pago liberado al profesional con satisfacción. Se ha generado la factura oficial con garantía de 6 meses.")
            } else {
                onResult(false, "No se pudo liberar el pago del depósito en garantía.")
            }
        }
    }

    fun openDigitalSignatureDialog(quote: QuoteEntity) {
        _signatureTargetQuote.value = quote
    }

    fun closeDigitalSignatureDialog() {
        _signatureTargetQuote.value = null
    }

    fun confirmDigitalSignature(
        quoteId: String,
        signatureData: String,
        signerDocumentId: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val currentAcc = _currentAccount.value
            // When a document is supplied, it must pass validation or signing stops. Without one,
            // the current account's dni is used, or an empty string if no account is loaded.
            val normalizedSignerDoc = if (signerDocumentId.isNotBlank()) {
                val docCheck = ClientAutoVerificationEngine.validateIdentityDocument(signerDocumentId)
                if (!docCheck.isValid) {
                    onResult(false, docCheck.message)
                    return@launch
                }
                // A document is attached only to an account that has none yet, and only if no
                // other account already owns it. An existing owner with the same id is accepted.
                if (currentAcc != null && currentAcc.dni.isBlank()) {
                    val existingDocOwner = repository.getAccountByDni(docCheck.normalizedDocument)
                    if (existingDocOwner != null && existingDocOwner.id != currentAcc.id) {
                        onResult(false, "El documento '${docCheck.normalizedDocument}' ya está asociado a otra cuenta.")
                        return@launch
                    }
                    repository.updateAccountDocumentId(currentAcc.id, docCheck.normalizedDocument)
                    val refreshed = repository.getAccountById(currentAcc.id)
                    if (refreshed != null) {
                        _currentAccount.value = refreshed
                        // The refreshed account is pushed to the cloud only when a non-blank cloud
                        // user id exists.
                        if (cloudSyncRepository.currentUid()?.isNotBlank() == true) {
                            launch { syncRefreshedAccount(refreshed) }
                        }
                    }
                }
                docCheck.normalizedDocument
            } else {
                currentAcc?.dni.orEmpty()
            }

            val quote = repository.getQuoteById(quoteId)
            // A non-blank document is appended to the signature data, so "abc" with document "123"
            // is stored as "abc|DOC:123".
            val enrichedSignature = if (normalizedSignerDoc.isNotBlank()) {
                "$signatureData|DOC:$normalizedSignerDoc"
            } else {
                signatureData
            }
            val success = repository.signAndAcceptQuote(quoteId, enrichedSignature)
            if (success) {
                quote?.let {
                    // When offline, the acceptance is queued with the quote id and requestId as
                    // its payload; when online, the follow-up runs directly. If the quote was not
                    // found, neither of these happens.
                    if (OfflineSyncManager.isOffline) {
                        OfflineSyncManager.enqueueAction(
                            actionType = OfflineActionType.SIGN_ACCEPT_QUOTE,
                            description = "Firma Digital de Presupuesto",
                            details = "Presupuesto $quoteId aceptado",
                            payloadJson = """{"id":"$quoteId","requestId":"${it.requestId}"}"""
                        )
                    } else {
                        launch { confirmDigitalSignatureFollowUp(quoteId, it) }
                    }
                }
                // The dialog is cleared only on success, so a failed signature leaves it open for
                // another attempt.
                _signatureTargetQuote.value = null
                onResult(true, "✍️ ¡Presupuesto aceptado y firmado digitalmente! Registro legal completado conforme a la Ley de Consumidores.")
            } else {
                onResult(false, "No se pudo registrar la firma digital.")
            }
        }
    }

    // ── Dialog Control: Pro KYC ───
    private val _showProKycDialog = MutableStateFlow(false)
    /**
     * This flag controls whether the Pro KYC dialog is visible, and only the open and close
     * methods below change it.
     */
    val showProKycDialog: StateFlow<Boolean> = _showProKycDialog.asStateFlow()

    fun openProKycDialog() {
        _showProKycDialog.value = true
    }

    fun closeProKycDialog() {
        _showProKycDialog.value = false
    }
}
