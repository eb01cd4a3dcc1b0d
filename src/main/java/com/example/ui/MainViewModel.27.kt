// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.InvoiceEntity
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Keeps invoice state for the UI and runs repository writes in viewModelScope, so work started
 * here is cancelled when the ViewModel is cleared; a non-null selected invoice is the one the
 * invoice dialog shows.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SoluhogarRepository(application)

    private val _currentAccount: MutableStateFlow<UserAccountEntity>
    private val _selectedFiscalTaxType: MutableStateFlow<String>
    private val _selectedFiscalTaxRate: MutableStateFlow<Double>

    /**
     * Eager sharing keeps value current even with no UI collector, and openInvoiceForRequest
     * depends on that; until the repository first emits, value is an empty list.
     */
    val allInvoices = repository.allInvoices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _selectedInvoice = MutableStateFlow<InvoiceEntity?>(null)
    val selectedInvoice = _selectedInvoice.asStateFlow()

}
