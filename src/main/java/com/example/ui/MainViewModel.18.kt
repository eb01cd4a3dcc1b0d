package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.QuoteEntity
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ============================================
// MAIN VIEW MODEL
// ============================================

class MainViewModel(
    application: Application,
    private val repository: SoluhogarRepository
) : AndroidViewModel(application) {

    // ============================================
    // CLIENT AUTH / REGISTRATION
    // ============================================
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // ============================================
    // PRO KYC / TRUST VERIFICATIONS
    // ============================================
    private val _showProKycDialog = MutableStateFlow(false)

    fun submitProKyc(
        dniRef: String,
        taxRef: String,
        insuranceRef: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val acc = _currentAccount.value
            val success = repository.submitProKyc(acc?.id, dniRef, taxRef, insuranceRef)
            if (success) {
                _showProKycDialog.value = false
                if (acc != null) {
                    val updated = repository.getAccountById(acc.id)
                    if (updated != null) {
                        _currentAccount.value = updated
                    }
                }
                launch {
                    runProKycFollowUp(this@MainViewModel)
                }
                onResult(true, "📄 Documentación enviada para revisión por la administración. Te notificaremos en cuanto sea validada.")
            } else {
                onResult(false, "Error al enviar la documentación.")
            }
        }
    }

    fun reviewProKycByAdmin(accountId: String, approve: Boolean, notes: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.reviewProKyc(accountId, approve, notes)
            if (success) {
                launch {
                    runProKycReviewFollowUp(this@MainViewModel, accountId)
                }
                onResult(true, if (approve) "✅ Documentación aprobada. El profesional ya luce el sello oficial." else "⚠️ Documentación rechazada con observaciones.")
            } else {
                onResult(false, "No se pudo actualizar el estado de verificación.")
            }
        }
    }

    // ============================================
    // DISPUTES & WARRANTY CLAIMS
    // ============================================
    private val _disputeTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val disputeTargetQuote: StateFlow<QuoteEntity?> = _disputeTargetQuote

    private val _proDefenseTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val proDefenseTargetQuote: StateFlow<QuoteEntity?> = _proDefenseTargetQuote

    fun openDisputeDialog(quote: QuoteEntity) {
        _disputeTargetQuote.value = quote
    }

    fun closeDisputeDialog() {
        _disputeTargetQuote.value = null
    }

    fun submitDispute(quoteId: String, reason: String, notes: String, evidenceUrl: String? = null, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.openQuoteDispute(quoteId, reason, notes, evidenceUrl)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _disputeTargetQuote.value = null
                onResult(true, "⚠️ Disputa registrada formalmente. Fondos retenidos bajo arbitraje de la Dirección de CasaServ.")
            } else {
                onResult(false, "No se pudo registrar la disputa.")
            }
        }
    }

    fun openProDefenseDialog(quote: QuoteEntity) {
        _proDefenseTargetQuote.value = quote
    }

    fun closeProDefenseDialog() {
        _proDefenseTargetQuote.value = null
    }

    fun submitProAntiFraudDefense(quoteId: String, defenseNotes: String, evidenceUrl: String? = null, requestInsuranceCoverage: Boolean = true, abuseCategory: String = "", onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.submitProAntiFraudDefense(quoteId, defenseNotes, evidenceUrl, requestInsuranceCoverage, abuseCategory)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _proDefenseTargetQuote.value = null
                onResult(true, "🛡️ Alegaciones y pruebas registradas. El Seguro Antifraude CasaServ protege tu cobro bajo peritaje.")
            } else {
                onResult(false, "Indica el detalle técnico de cómo se completó el trabajo.")
            }
        }
    }

    fun resolveDispute(quoteId: String, resolution: String, adminNotes: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.resolveQuoteDispute(quoteId, resolution, adminNotes)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                val msg = if (resolution == "PRO_INSURANCE_COVERED") {
                    "🛡️ Seguro Antifraude activado: pago 100% protegido al profesional y cliente sancionado."
                } else {
                    "⚖️ Disputa resuelta y fondos liquidados según dictamen."
                }
                onResult(true, msg)
            } else {
                onResult(false, "Error al resolver la disputa.")
            }
        }
    }

    private val _warrantyTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val warrantyTargetQuote: StateFlow<QuoteEntity?> = _warrantyTargetQuote
}
