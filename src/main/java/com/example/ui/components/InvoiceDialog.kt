/*
 * The invoice of a finished job (selectedInvoice): issuer, client, service, the tax breakdown and
 * the legal notes, as one text that is also what the PDF prints. The tax regime and rate and the
 * client's tax id can be corrected through the view model, which regenerates the shown invoice;
 * "Descargar PDF" saves it with savePdfAndNotify.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.InvoiceEntity
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.FiscalTaxRegime
import com.example.ui.MainViewModel
import com.example.ui.theme.SoluNavy
import kotlinx.coroutines.launch

/**
 * FlowRow needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InvoiceDialog(invoice: InvoiceEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Scope tied to this dialog's composition; the PDF save runs in it.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var so the same object can be passed
    // to savePdfAndNotify. Nothing in this function sets it back to false, so the button stays
    // disabled until something else does.
    val isGeneratingPdf = remember { mutableStateOf(false) }
    // Keyed by invoice.id: a regenerated invoice with the same id keeps the typed text, and a
    // different invoice starts from its stored tax id.
    var clientTaxId by remember(invoice.id) { mutableStateOf(invoice.clientTaxId) }
    // Read from the stored invoice on each recomposition, so a regime chip looks selected only
    // after the view model supplies the regenerated invoice.
    val regime = FiscalTaxRegime.fromCode(invoice.taxType)
    // Built once per recomposition and used both for the text on screen and for the PDF, so the
    // download matches what the user sees.
    val invoiceText = buildInvoiceText(invoice)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("invoice_dialog"),
        title = { Text("🧾 Factura ${invoice.invoiceSeries}-${invoice.sequentialNumber}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(invoiceText, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                Text("Régimen fiscal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Choosing a regime sends that regime's default rate with it; the rate chips
                    // below then list the rates for the new regime.
                    FiscalTaxRegime.entries.forEach { r ->
                        FilterChip(
                            selected = r == regime,
                            onClick = { viewModel.updateInvoiceTaxRegime(invoice, r.code, r.defaultRate) },
                            label = { Text(r.code) }
                        )
                    }
                    // Rates are Doubles, so the rate that is selected is found with a tolerance: a
                    // stored 21.0004 still marks the 21.0 option, because they differ by 0.0004,
                    // less than 0.001.
                    FiscalTaxCatalog.ratesFor(regime).forEach { option ->
                        FilterChip(
                            selected = kotlin.math.abs(option.rate - invoice.vatRate) < 0.001,
                            onClick = { viewModel.updateInvoiceTaxRegime(invoice, regime.code, option.rate) },
                            label = { Text("${option.percentText} ${option.categoryName}") }
                        )
                    }
                }
                OutlinedTextField(
                    value = clientTaxId,
                    onValueChange = { clientTaxId = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("NIF/CIF del cliente") }
                )
                // Sends the invoice's current tax type, VAT and IRPF rates unchanged, so only the
                // trimmed client tax id differs from what is stored.
                TextButton(onClick = {
                    viewModel.updateInvoiceFiscalDetails(invoice, invoice.taxType, invoice.vatRate, invoice.irpfRate, clientTaxId.trim())
                }) { Text("Guardar datos fiscales") }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isGeneratingPdf.value = true
                    scope.launch { savePdfAndNotify(invoice, context, invoiceText, isGeneratingPdf) }
                },
                enabled = !isGeneratingPdf.value,
                modifier = Modifier.testTag("btn_invoice_pdf"),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
            ) { Text(if (isGeneratingPdf.value) "Generando…" else "📥 Descargar PDF") }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}

/** The invoice as plain lines, shown in the dialog and printed in the PDF. */
private fun buildInvoiceText(inv: InvoiceEntity): String = buildString {
    appendLine("FACTURA ${inv.invoiceSeries}-${inv.sequentialNumber}  (${inv.id})")
    // Either date falls back to the payment date when it is blank.
    appendLine("Fecha: ${inv.issueDate.ifBlank { inv.paymentDate }}  Operación: ${inv.operationDate.ifBlank { inv.paymentDate }}")
    appendLine("Emisor: ${inv.proBusinessName} (${inv.proName})")
    appendLine("NIF: ${inv.proTaxId}  Tel: ${inv.proPhone}  ${inv.proAddress}")
    appendLine("Seguro RC: ${inv.proInsurancePolicy}")
    appendLine("Cliente: ${inv.clientName}  ${inv.clientTaxId}")
    appendLine("${inv.clientEmail}  ${inv.clientAddress}")
    appendLine("Servicio: ${inv.serviceTitle}")
    // String.format uses the device's default locale, so the decimal separator in these amounts
    // can be a comma or a point.
    appendLine("Mano de obra: %.2f €   Materiales: %.2f €".format(inv.laborCost, inv.materialsCost))
    appendLine("Base imponible: %.2f €".format(inv.subtotal))
    // The tax description carries its own "%", so it goes in as an argument, not in the pattern.
    appendLine("%s: %.2f €".format(FiscalTaxCatalog.describeTax(inv.taxType, inv.vatRate), inv.vatAmount))
    // The IRPF line appears only when the rate is positive; %% prints a literal percent sign after
    // formatPercentNumber's text, and the amount is printed with a minus sign.
    if (inv.irpfRate > 0) appendLine("Retención IRPF (%s%%): -%.2f €".format(FiscalTaxCatalog.formatPercentNumber(inv.irpfRate), inv.irpfAmount))
    appendLine("TOTAL: %.2f €".format(inv.total))
    appendLine("Pago: ${inv.paymentMethod} (${inv.paymentDate}) • ${inv.status}")
    // Optional lines such as this one and the VERI*FACTU line are left out when their value is
    // blank.
    if (inv.paymentAccountIban.isNotBlank()) appendLine("Cuenta: ${inv.paymentAccountIban}")
    appendLine("Garantía: ${inv.warrantyMonths} meses")
    if (inv.verifactuCode.isNotBlank()) appendLine("VERI*FACTU: ${inv.verifactuCode}")
    // append rather than appendLine, so the text ends with the legal notes and no trailing line
    // break.
    append(inv.legalNotes)
}
