// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

    // ============================================
    // DISPUTES & WARRANTY CLAIMS
    // ============================================
    private val _disputeTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    /**
     * Exposes _disputeTargetQuote as a read-only StateFlow, so only this class can change it;
     * collectors get the current value at once, which is null until a quote is assigned.
     */
    val disputeTargetQuote: StateFlow<QuoteEntity?> = _disputeTargetQuote

    /**
     * Starts as null, meaning no quote is targeted; a MutableStateFlow skips an assignment equal
     * to its current value, so setting the same quote again does not notify collectors.
     */
    private val _proDefenseTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    /**
     * Read-only view of _proDefenseTargetQuote, which outside code can observe but not set.
     */
    val proDefenseTargetQuote: StateFlow<QuoteEntity?> = _proDefenseTargetQuote

    /**
     * Also starts as null and is set separately from the other two target quotes.
     */
    private val _warrantyTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    /**
     * Read-only view of _warrantyTargetQuote.
     */
    val warrantyTargetQuote: StateFlow<QuoteEntity?> = _warrantyTargetQuote
}
