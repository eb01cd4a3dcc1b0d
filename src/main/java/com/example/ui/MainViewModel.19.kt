// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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
    // App Language Selection Persistence
    private val _appLanguage = MutableStateFlow(authPrefs.getString("app_language", "ES") ?: "ES")
    val appLanguage: StateFlow<String> = _appLanguage

    /**
     * Starts at the first declared ChatLanguage entry, not at the stored app language. Only
     * setAppLanguage brings it in line.
     */
    private val _chatSenderLanguage = MutableStateFlow(ChatLanguage.entries.first())
    // Callout Fee Dialog and Persistence
    private val _showCalloutFeeDialog = MutableStateFlow(false)
    val showCalloutFeeDialog: StateFlow<Boolean> = _showCalloutFeeDialog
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

}
