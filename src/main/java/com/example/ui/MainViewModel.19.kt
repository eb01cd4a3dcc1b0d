/*
 * Holds screen state for the warranty-claim and callout-fee dialogs and the user's language and
 * fiscal settings as StateFlows, and runs repository actions for warranty claims, professional
 * transit and arrival, callout fees and the fiscal regime. Settings are read from a private
 * SharedPreferences when the ViewModel is built and written back on every change, so each flow and
 * its stored key hold the same value. Action methods launch in viewModelScope, await the
 * repository result, start the matching notify call in a child coroutine without waiting for it,
 * then update dialog state and report a success flag and a Spanish message through onResult.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.QuoteEntity
import com.example.data.model.ChatLanguage
import com.example.data.model.FiscalTaxRegime
import com.example.data.repository.SoluhogarRepository
import com.example.ui.localization.AppLocalization
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository
    /**
     * Property initializers below read authPrefs, and Kotlin runs initializers in textual order,
     * so this declaration must stay above them.
     */
    private val authPrefs: SharedPreferences = application.getSharedPreferences("soluhogar_auth_prefs", Context.MODE_PRIVATE)

    // Warranty Dialog
    private val _warrantyTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    private val _warrantyClaimTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    /**
     * A non-null value means the claim dialog is open for that quote; null means it is closed.
     */
    val warrantyClaimTargetQuote: StateFlow<QuoteEntity?> = _warrantyClaimTargetQuote
    fun openWarrantyDialog(quote: QuoteEntity) { _warrantyTargetQuote.value = quote }
    fun closeWarrantyDialog() { _warrantyTargetQuote.value = null }

    // Warranty Claim dialog
    fun openWarrantyClaimDialog(quote: QuoteEntity) {
        _warrantyClaimTargetQuote.value = quote
    }
    fun closeWarrantyClaimDialog() {
        _warrantyClaimTargetQuote.value = null
    }
    /**
     * On success the quote lifecycle is synced and the dialog is closed before onResult runs. On
     * failure the dialog stays open with its quote, so the user can try again.
     */
    fun submitWarrantyClaim(quoteId: String, description: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.claimWarrantyReview(quoteId, description)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _warrantyClaimTargetQuote.value = null
                onResult(true, "🛡️ Solicitud de revisión sin coste enviada al profesional conforme a la garantía legal.")
            } else {
                onResult(false, "No se pudo registrar la reclamación en garantía.")
            }
        }
    }

    // Digital Arrival Tracking
    fun startProTransit(quoteId: String, etaMinutes: Int, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.startProTransit(quoteId, etaMinutes)
            if (success) {
                // The notify call runs in a child coroutine, so the local notification and
                // onResult do not wait for it to finish.
                launch {
                    notifyProTransitStarted(quoteId)
                }
                // Local system notification
                com.example.util.SystemNotificationHelper.showLocalNotification(
                    getApplication(),
                    "🚗 Técnico en camino (~$etaMinutes min)",
                    "Tu profesional ya se desplaza hacia tu domicilio. Prepara tu PIN de puerta."
                )
                onResult(true, "🚗 Desplazamiento iniciado. El cliente ha recibido la alerta con ETA de ~$etaMinutes minutos.")
            } else {
                onResult(false, "No se pudo actualizar el estado de trayecto.")
            }
        }
    }

    fun markProArrived(quoteId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.markProArrived(quoteId)
            if (success) {
                launch {
                    notifyProArrived(quoteId)
                }
                com.example.util.SystemNotificationHelper.showLocalNotification(
                    getApplication(),
                    "📍 Tu Profesional está en la puerta",
                    "El técnico ha llegado. Verifica su identidad con el PIN de seguridad en SOLUHOGAR."
                )
                onResult(true, "📍 Llegada notificada al cliente al domicilio.")
            } else {
                onResult(false, "No se pudo actualizar el estado de llegada.")
            }
        }
    }

    // App Language Selection Persistence
    private val _appLanguage = MutableStateFlow(authPrefs.getString("app_language", "ES") ?: "ES")
    val appLanguage: StateFlow<String> = _appLanguage

    /**
     * Starts at the first declared ChatLanguage entry, not at the stored app language. Only
     * setAppLanguage brings it in line.
     */
    private val _chatSenderLanguage = MutableStateFlow(ChatLanguage.entries.first())

    /**
     * The stored value is whatever code AppLocalization resolves, not the raw argument. The chat
     * language is matched to it ignoring case, and if nothing matches the previous chat language
     * is kept.
     */
    fun setAppLanguage(lang: String) {
        val normalized = AppLocalization.getLanguage(lang).code
        _appLanguage.value = normalized
        authPrefs.edit().putString("app_language", normalized).apply()
        // Also adjust chat sender language
        val matchedChatLang = com.example.data.model.ChatLanguage.entries.find {
            it.code.equals(normalized, ignoreCase = true)
        }
        if (matchedChatLang != null) {
            _chatSenderLanguage.value = matchedChatLang
        }
    }

    // Callout Fee Dialog and Persistence
    private val _showCalloutFeeDialog = MutableStateFlow(false)
    val showCalloutFeeDialog: StateFlow<Boolean> = _showCalloutFeeDialog
    fun openCalloutFeeDialog() { _showCalloutFeeDialog.value = true }
    fun closeCalloutFeeDialog() { _showCalloutFeeDialog.value = false }

    /**
     * The repository result is not checked, so onResult reports true whenever the call returns
     * without throwing. String.format uses the default locale: fee 12.5 with deductible true gives
     * "12.50 € (Deducible al aceptar)", or "12,50" under a Spanish locale.
     */
    fun updateCalloutFee(fee: Double, deductible: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            repository.updateCalloutFee(fee, deductible)
            launch {
                notifyCalloutFeeUpdated()
            }
            _showCalloutFeeDialog.value = false
            onResult(true, "Tarifa de desplazamiento actualizada: %.2f € (%s).".format(fee, if (deductible) "Deducible al aceptar" else "No deducible"))
        }
    }

    // Fiscal Regime Selection & Persistence
    private val _selectedFiscalTaxType = MutableStateFlow(authPrefs.getString("fiscal_tax_type", "VAT") ?: "VAT")
    val selectedFiscalTaxType: StateFlow<String> = _selectedFiscalTaxType

    /**
     * The fallback rate is the default for the stored tax type, so this initializer must come
     * after _selectedFiscalTaxType. Rates round-trip through Float, so 0.21 is read back as about
     * 0.2099999934.
     */
    private val _selectedFiscalTaxRate = MutableStateFlow(
        authPrefs.getFloat("fiscal_tax_rate", FiscalTaxRegime.fromCode(_selectedFiscalTaxType.value).defaultRate.toFloat()).toDouble()
    )
    val selectedFiscalTaxRate: StateFlow<Double> = _selectedFiscalTaxRate

    /**
     * The value is clamped to 0–0.45 on load as well, so an out-of-range stored value never
     * reaches the flow.
     */
    private val _selectedFiscalIrpfRate = MutableStateFlow(
        authPrefs.getFloat("fiscal_irpf_rate", DEFAULT_FISCAL_IRPF_RATE.toFloat()).toDouble().coerceIn(0.0, 0.45)
    )
    val selectedFiscalIrpfRate: StateFlow<Double> = _selectedFiscalIrpfRate

    fun updateFiscalIrpfRate(irpfRate: Double) {
        val cleanIrpf = irpfRate.coerceIn(0.0, 0.45)
        _selectedFiscalIrpfRate.value = cleanIrpf
        authPrefs.edit().putFloat("fiscal_irpf_rate", cleanIrpf.toFloat()).apply()
    }

    /**
     * The stored code is regime.code, not the raw taxType. A null taxRate takes the regime
     * default, and a rate of 0.6 is clamped to 0.50. The flows and prefs change at once, before
     * the repository call runs, and are not rolled back if that call fails.
     */
    fun updateFiscalTaxRegime(taxType: String, taxRate: Double? = null) {
        val regime = FiscalTaxRegime.fromCode(taxType)
        val resolvedRate = (taxRate ?: regime.defaultRate).coerceIn(0.0, 0.50)
        _selectedFiscalTaxType.value = regime.code
        _selectedFiscalTaxRate.value = resolvedRate
        authPrefs.edit()
            .putString("fiscal_tax_type", regime.code)
            .putFloat("fiscal_tax_rate", resolvedRate.toFloat())
            .apply()
        viewModelScope.launch {
            repository.updateFiscalTax(regime.code, resolvedRate)
            launch {
                notifyFiscalTaxRegimeUpdated()
            }
        }
    }

}
