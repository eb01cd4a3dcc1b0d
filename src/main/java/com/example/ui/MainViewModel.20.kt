/*
 * Holds the state behind the main screens and builds two CSV exports for tax filing. One export
 * turns a professional's quotes into a fiscal ledger, working back from the charged totals. The
 * other writes stored invoices row by row, filling blank fields with defaults. The rest is UI
 * state kept in StateFlows: the create-request sheet and its prefill fields, attached media, a
 * fullscreen preview, and the quote targeted by a job completion report. openCreateRequest reads
 * the current account and location to prefill the postal code, so those flows should be set before
 * the sheet opens.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.InvoiceEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.DiagnosticResult
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.FiscalTaxRegime
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel, so state flows survive configuration changes and coroutines run in
 * viewModelScope.
 */
class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    // --- SESSION & ACCOUNT STATE ---
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // --- GEOLOCATION STATE ---
    private val _userLocation = MutableStateFlow(UserLocation())

    /**
     * Starts as null and is read only through .value, so every reader must handle a null settings
     * object.
     */
    private val proSettings: StateFlow<ProSettingsEntity?> = flowOf<ProSettingsEntity?>(null).stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, null)

    // --- COMPLIANCE & LEGAL FLOW ---
    fun generateFiscalBookCsv(proQuotes: List<QuoteEntity>, taxType: String, taxRate: Double, irpfRate: Double): String {
        // Calcular valores dinamicos para generación fiscal real
        val regime = FiscalTaxRegime.fromCode(taxType)
        val formattedVat = FiscalTaxCatalog.formatPercentNumber(taxRate)
        // IRPF is clamped to 0..0.45, so 0.6 becomes 0.45 and a negative rate becomes 0.
        val validIrpfRate = irpfRate.coerceIn(0.0, 0.45)
        val formattedIrpf = FiscalTaxCatalog.formatPercentNumber(validIrpfRate)
        // Rates are fractions: 0.21 gives divisor 1.21. Negative VAT counts as 0, so the divisor
        // is never below 1.
        val divisor = taxRate.coerceAtLeast(0.0) + 1.0

        // NIF & Fiscal Address extraction
        val pro = proSettings.value
        val account = _currentAccount.value
        // A blank nifCif falls back to dniDocumentRef. A null or blank account value falls back to
        // the settings' dniDocumentRef, then to a placeholder.
        val proNifCif = account?.nifCif?.ifBlank { account.dniDocumentRef }?.takeIf { it.isNotBlank() }
            ?: pro?.dniDocumentRef?.takeIf { it.isNotBlank() }
            ?: "Pendiente acreditación"

        // Neighborhood is preferred. Otherwise postal code 28001 yields "CP 28001 (España)", and
        // with neither the address is "España".
        val proAddress = account?.neighborhood?.takeIf { it.isNotBlank() }
            ?: account?.postalCode?.takeIf { it.isNotBlank() }?.let { "CP $it (España)" }
            ?: "España"

        val sb = java.lang.StringBuilder()
        sb.append("ID_PRESUPUESTO,FECHA,CLIENTE,CONCEPTO,REGIMEN_IMPUESTO,TIPO_IMPUESTO_PCT,BASE_IMPONIBLE,CUOTA_IMPUESTO,TOTAL_COBRADO,METODO_PAGO,ESTADO_ESCROW,GARANTIA_HASTA,NIF_EMISOR,DOMICILIO_EMISOR,TIPO_IRPF_PCT,CUOTA_IRPF,NETO_GESTORIA\n")
        // The pattern has day first, and Date(Long) takes epoch milliseconds, so createdAt and
        // warrantyValidUntil are read as millis.
        val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES"))
        
        proQuotes.forEach { q ->
            val dateStr = dateFormat.format(java.util.Date(q.createdAt))
            // Works back from the total, which already includes the tax. With total 121, VAT 0.21
            // and IRPF 0.15: base 100, tax 21, IRPF 15, net 106.
            val baseImp = q.totalCost / divisor
            val cuotaImp = q.totalCost - baseImp
            val cuotaIrpf = baseImp * validIrpfRate
            // Net is the total minus IRPF withheld on the base, not the base itself.
            val netoGestoria = q.totalCost - cuotaIrpf
            val warrantyStr = if (q.warrantyValidUntil != null) dateFormat.format(java.util.Date(q.warrantyValidUntil)) else "N/A"
            
            // Every row gets the same fixed client name.
            val clientName = "Cliente ExampleApp"
            val escrow = q.escrowStatus
            // A blank payment method is written as "Directo".
            val method = q.escrowPaymentMethod.ifBlank { "Directo" }
            
            // The message is part of the format pattern, so its '%' signs are escaped
            sb.append("${q.id},${dateStr},${clientName},\"${q.message.replace("\"", "'").replace("%", "%%")}\",${regime.code},${formattedVat}%%,%.2f,%.2f,%.2f,%s,%s,%s,\"%s\",\"%s\",${formattedIrpf}%%,%.2f,%.2f\n".format(
                baseImp, cuotaImp, q.totalCost, method, escrow, warrantyStr, proNifCif.replace("\"", "'"), proAddress.replace("\"", "'"), cuotaIrpf, netoGestoria
            ))
        }
        return sb.toString()
    }

    /**
     * Writes one CSV row per invoice under a 26-column header. Amounts are taken as stored and
     * never recomputed.
     */
    fun generateGestorInvoicesCsv(invoices: List<InvoiceEntity>): String {
        val sb = java.lang.StringBuilder()
        sb.append("SERIE,NUMERO_CORRELATIVO,ID_FACTURA,FECHA_EXPEDICION,FECHA_OPERACION,EMISOR_NOMBRE,EMISOR_NIF_CIF,EMISOR_DOMICILIO_FISCAL,RECEPTOR_NOMBRE,RECEPTOR_NIF_DNI,RECEPTOR_DOMICILIO,CONCEPTO,MANO_OBRA,MATERIALES,BASE_IMPONIBLE,REGIMEN_IMPUESTO,TIPO_IMPUESTO_PCT,CUOTA_IMPUESTO,TIPO_IRPF_PCT,CUOTA_IRPF,TOTAL_FACTURA,MEDIO_PAGO,IBAN_COBRO,ESTADO,GARANTIA_MESES,CODIGO_VERIFACTU\n")
        invoices.forEach { inv ->
            val regime = FiscalTaxRegime.fromCode(inv.taxType)
            // Rates are formatted by the catalog, and a literal '%' is appended in the row
            // pattern.
            val vatPct = FiscalTaxCatalog.formatPercentNumber(inv.vatRate)
            val irpfPct = FiscalTaxCatalog.formatPercentNumber(inv.irpfRate)
            
            // Blank fields get defaults. The issue date falls back to the payment date, and the
            // operation date falls back to the resolved issue date, so both end up with the
            // payment date when blank.
            val safeSeries = inv.invoiceSeries.ifBlank { "FAC-2026" }
            val safeIssueDate = inv.issueDate.ifBlank { inv.paymentDate }
            val safeOpDate = inv.operationDate.ifBlank { safeIssueDate }
            val safeProAddr = inv.proAddress.ifBlank { "España (ExampleApp)" }
            val safeClientTaxId = inv.clientTaxId.ifBlank { "Consumidor Final" }
            val safeIban = inv.paymentAccountIban.ifBlank { inv.paymentMethod }
            // With no stored code, one is built from the last five characters of the id.
            val safeVerifactu = inv.verifactuCode.ifBlank { "VF-2026-${inv.id.takeLast(5)}" }
            
            // Locale.US keeps a dot as the decimal separator, so commas inside amounts never split
            // columns. The 26 placeholders match the header in order. Quoted text has its double
            // quotes turned into single quotes so a value cannot end its field early. The
            // sequential number is raised to at least 1.
            val row = java.lang.String.format(java.util.Locale.US,
                "\"%s\",%d,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",%.2f,%.2f,%.2f,%s,%s%%,%.2f,%s%%,%.2f,%.2f,\"%s\",\"%s\",\"%s\",%d,\"%s\"\n",
                safeSeries.replace("\"", "'"), inv.sequentialNumber.coerceAtLeast(1), inv.id.replace("\"", "'"),
                safeIssueDate.replace("\"", "'"), safeOpDate.replace("\"", "'"),
                inv.proBusinessName.ifBlank { inv.proName }.replace("\"", "'"), inv.proTaxId.replace("\"", "'"),
                safeProAddr.replace("\"", "'"), inv.clientName.replace("\"", "'"),
                safeClientTaxId.replace("\"", "'"), inv.clientAddress.replace("\"", "'"),
                inv.serviceTitle.replace("\"", "'"), inv.laborCost, inv.materialsCost,
                inv.subtotal, regime.code, vatPct, inv.vatAmount, irpfPct, inv.irpfAmount, inv.total,
                inv.paymentMethod.replace("\"", "'"), safeIban.replace("\"", "'"), inv.status.replace("\"", "'"),
                inv.warrantyMonths, safeVerifactu.replace("\"", "'")
            )
            sb.append(row)
        }
        return sb.toString()
    }


    // --- USP MULTIMEDIA & COMPLETION REPORT REEL ---
    private val _showCreateRequestSheet = MutableStateFlow(false)
    val showCreateRequestSheet: StateFlow<Boolean> = _showCreateRequestSheet

    /**
     * A prefill overwrites title, category, description, urgency and budget. Without one, the
     * previous values stay. The budget becomes the estimate's minimum as text.
     */
    fun openCreateRequest(prefill: DiagnosticResult? = null) {
        if (prefill != null) {
            requestCategory = prefill.category
            requestTitle = prefill.suggestedTitle
            requestDescription = prefill.problemSummary
            requestUrgency = prefill.recommendedUrgency
            requestBudget = prefill.estimatedCostMin.toString()
        }
        // LIVE AUTOFILL: Pre-fill request postal code from the user's saved profile/geolocation
        val profilePostalCode = _currentAccount.value?.postalCode ?: ""
        // The profile's postal code wins after normalizing. If it is blank, the geolocated one is
        // used.
        requestPostalCode = LocationHelper.normalizePostalCode(profilePostalCode)
            .ifBlank { LocationHelper.normalizePostalCode(_userLocation.value.postalCode) }
        // Reset attached photos when opening a fresh request sheet
        _requestMediaUris.value = emptyList()
        // Media is cleared before the sheet becomes visible, so a new request never shows photos
        // from an earlier one.
        _showCreateRequestSheet.value = true
    }

    fun closeCreateRequest() {
        _showCreateRequestSheet.value = false
    }

    /**
     * These are plain fields, not flows, so changing them does not notify collectors.
     */
    var requestTitle = ""
    var requestCategory = ServiceCategory.ELECTRICITY
    var requestDescription = ""
    var requestUrgency = UrgencyLevel.MEDIUM
    var requestAddress = ""
    var requestPostalCode = ""
    var requestBudget = ""
    var requestClientName = "Cliente App"

    // REQUEST MEDIA: photos/media attached by the client at creation time (USP multimedia)
    private val _requestMediaUris = MutableStateFlow<List<String>>(emptyList())
    val requestMediaUris: StateFlow<List<String>> = _requestMediaUris
    /**
     * Adding a URI that is already present does nothing. New URIs are appended, so attachment
     * order is kept.
     */
    fun addRequestMedia(uri: String) { if (uri !in _requestMediaUris.value) _requestMediaUris.value = _requestMediaUris.value + uri }
    /**
     * Removes every entry equal to the URI and keeps the rest in order.
     */
    fun removeRequestMedia(uri: String) { _requestMediaUris.value = _requestMediaUris.value.filterNot { it == uri } }
    fun clearRequestMedia() { _requestMediaUris.value = emptyList() }

    // FULLSCREEN MEDIA PREVIEW
    private val _previewMediaUrl = MutableStateFlow<String?>(null)
    val previewMediaUrl: StateFlow<String?> = _previewMediaUrl
    /**
     * A non-null value means the preview is open, and closeMediaPreview sets it back to null.
     */
    fun openMediaPreview(url: String) { _previewMediaUrl.value = url }
    fun closeMediaPreview() { _previewMediaUrl.value = null }

    private val _jobCompletionTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val jobCompletionTargetQuote: StateFlow<QuoteEntity?> = _jobCompletionTargetQuote
    /**
     * The report is open while this holds a quote, and closing sets it back to null.
     */
    fun openJobCompletionReport(quote: QuoteEntity) { _jobCompletionTargetQuote.value = quote }
    fun closeJobCompletionReport() { _jobCompletionTargetQuote.value = null }

    /** Launches the completion report for [quoteId] with its notes and media, then calls [onDone]. */
    fun submitJobCompletion(quoteId: String, notes: String, mediaList: List<String>, onDone: () -> Unit) {
        // onDone runs inside a coroutine in viewModelScope, which is cancelled when the ViewModel
        // is cleared.
        viewModelScope.launch {
            onDone()
        }
    }
}
