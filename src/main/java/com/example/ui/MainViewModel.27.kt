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

    fun submitReview(
        proId: String,
        rating: Int,
        comment: String,
        clientName: String,
        jobTitle: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            // The rating is clamped before it is stored, so 7 is stored as 5 and 0 as 1.
            val addedReview = repository.addReview(proId, rating.coerceIn(1, 5), comment, clientName, jobTitle)
            // The notification runs in a child coroutine, so onSuccess is called as soon as the
            // review is added, without waiting for the notification.
            launch { notifyReviewAdded(addedReview) }
            onSuccess()
        }
    }

    /**
     * Eager sharing keeps value current even with no UI collector, and openInvoiceForRequest
     * depends on that; until the repository first emits, value is an empty list.
     */
    val allInvoices = repository.allInvoices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _selectedInvoice = MutableStateFlow<InvoiceEntity?>(null)
    val selectedInvoice = _selectedInvoice.asStateFlow()

    fun viewInvoice(invoice: InvoiceEntity) {
        _selectedInvoice.value = invoice
    }

    fun closeInvoiceDialog() {
        _selectedInvoice.value = null
    }

    fun updateInvoiceTaxRegime(
        invoice: InvoiceEntity,
        taxType: String,
        taxRate: Double,
        onUpdated: (InvoiceEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            val updated = repository.updateInvoiceTaxRegime(invoice, taxType, taxRate)
            // Only replace the shown invoice if the dialog still holds the same id, so an update
            // that finishes after the user closed or switched invoices does not reopen or
            // overwrite it.
            if (_selectedInvoice.value?.id == invoice.id) {
                _selectedInvoice.value = updated
            }
            launch { notifyTaxRegimeUpdated(updated) }
            onUpdated(updated)
        }
    }

    fun updateInvoiceFiscalDetails(
        invoice: InvoiceEntity,
        taxType: String,
        taxRate: Double,
        irpfRate: Double,
        clientTaxId: String,
        onUpdated: (InvoiceEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            val updated = repository.updateInvoiceFiscalDetails(invoice, taxType, taxRate, irpfRate, clientTaxId)
            if (_selectedInvoice.value?.id == invoice.id) {
                _selectedInvoice.value = updated
            }
            launch { notifyFiscalInvoiceUpdated(updated) }
            onUpdated(updated)
        }
    }

    fun openInvoiceForRequest(requestId: String) {
        viewModelScope.launch {
            // Check if already exists
            val existing = allInvoices.value.find { it.requestId == requestId }
            // An invoice already linked to this request is shown as it is, so repeated calls never
            // generate a second one.
            if (existing != null) {
                _selectedInvoice.value = existing
                return@launch
            }

            // With no matching request, nothing is generated and the selection stays unchanged.
            val request = allRequests.value.find { it.id == requestId } ?: return@launch
            // Takes the first quote whose requestId matches; with no match, quote is passed as
            // null and the fixed professional id below is used.
            val acceptedQuote = allQuotes.value.find { it.requestId == requestId }
            val proId = acceptedQuote?.proId ?: "pro_1"
            val professional = allProfessionals.value.find { it.id == proId }
            
            // Generate
            val invoice = repository.generateInvoiceForRequest(
                request = request,
                quote = acceptedQuote,
                professional = professional,
                client = _currentAccount.value,
                taxType = _selectedFiscalTaxType.value,
                taxRate = _selectedFiscalTaxRate.value
            )
            // The client and fiscal tax values used above are read when the invoice is generated,
            // so later changes to them do not alter this invoice.
            _selectedInvoice.value = invoice
            launch { notifyInvoiceCreated(invoice) }
        }
    }
}
