/*
 * The professional's finance and tax section: the tax regime and rate the quotes and invoices use
 * (IVA or IGIC, and the IRPF withholding), the accepted quotes with their base and tax worked back
 * from the charged total, the invoices issued, and the two CSV exports for the accountant (the
 * invoice book of the quotes and the invoices list). Tapping an invoice opens it.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.FiscalTaxRegime
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy
import kotlinx.coroutines.launch

// Withholding rates a self-employed professional invoices with: none, new activity, general.
private val irpfOptions = listOf(0.0, 0.07, 0.15)

/**
 * allInvoices and irpfRate are kept as State objects rather than read through delegation, because
 * the export functions receive the State itself. The other flows are unwrapped to plain values for
 * this composition. Quotes are narrowed to this professional's accepted ones, and invoices to this
 * professional's in any status.
 */
@Composable
fun B2BFinanceFiscalTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account by viewModel.currentAccount.collectAsState()
    val quotes by viewModel.allQuotes.collectAsState()
    val allInvoices = viewModel.allInvoices.collectAsState()
    val taxType by viewModel.selectedFiscalTaxType.collectAsState()
    val taxRate by viewModel.selectedFiscalTaxRate.collectAsState()
    val irpfRate = viewModel.selectedFiscalIrpfRate.collectAsState()
    // This file only ever sets the flag to true, once per export click. Both export buttons are
    // disabled while it is set, and the flag is handed to the export functions together with the
    // context.
    val isExportingCsv = remember { mutableStateOf(false) }
    // regime comes from the stored code. pct is the selected rate, formatted once and reused in
    // the header label and in every quote card.
    val regime = FiscalTaxRegime.fromCode(taxType)
    val pct = FiscalTaxCatalog.formatPercentNumber(taxRate)
    val aliases = proAliases(viewModel, account)
    // The same accepted list feeds both the quote cards and the invoice-book export, so a quote in
    // any other status appears in neither.
    val proQuotes = quotes.filter { it.proId in aliases && it.status == "ACCEPTED" }
    val proInvoices = allInvoices.value.filter { it.proId in aliases }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("fiscal_panel"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = SoluNavy, modifier = Modifier.weight(1f))
                B2BFinanceRegimeLabel(regime, pct)
            }
            Text("${regime.territory} • ${regime.taxFormModel} • ${regime.legalReference}", style = MaterialTheme.typography.labelSmall)
        }
        // The regime row sends only the regime code, while the rate row sends the current regime's
        // code with the chosen rate. The rates offered come from ratesFor(regime), so they change
        // when another regime chip is picked. Selection compares doubles within 0.001 rather than
        // with ==, so a stored 0.21 that reads back as 0.2100000001 still marks its chip.
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(FiscalTaxRegime.entries) { r ->
                    FilterChip(selected = r == regime, onClick = { viewModel.updateFiscalTaxRegime(r.code) }, label = { Text(r.shortTitle) })
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(FiscalTaxCatalog.ratesFor(regime)) { option ->
                    FilterChip(
                        selected = kotlin.math.abs(option.rate - taxRate) < 0.001,
                        onClick = { viewModel.updateFiscalTaxRegime(regime.code, option.rate) },
                        label = { Text("${option.percentText} ${option.categoryName}") }
                    )
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(irpfOptions) { rate ->
                    FilterChip(
                        selected = kotlin.math.abs(rate - irpfRate.value) < 0.001,
                        onClick = { viewModel.updateFiscalIrpfRate(rate) },
                        label = { Text("IRPF ${FiscalTaxCatalog.formatPercentNumber(rate)}%") }
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    enabled = !isExportingCsv.value,
                    onClick = {
                        isExportingCsv.value = true
                        scope.launch {
                            // The invoice-book export takes the accepted quotes, regime and rate
                            // as they stood in the composition that built this click handler. It
                            // also receives the IRPF State and a tax description built from
                            // taxType and taxRate.
                            exportFiscalBookCsv(viewModel, proQuotes, regime, taxRate, irpfRate, context, isExportingCsv, FiscalTaxCatalog.describeTax(taxType, taxRate))
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Libro de Facturas CSV") }
                // The invoices export is handed the whole allInvoices State, not proInvoices, and
                // no regime or rate.
                Button(
                    enabled = !isExportingCsv.value,
                    onClick = {
                        isExportingCsv.value = true
                        scope.launch { exportGestorInvoicesCsv(context, viewModel, allInvoices, isExportingCsv) }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                    content = B2BFinanceFiscalTabSlots.`lambda-1`
                )
            }
        }
        item { Text("Presupuestos aceptados", fontWeight = FontWeight.Bold, color = SoluNavy) }
        items(proQuotes, key = { it.id }) { quote ->
            // The charged total includes the tax, so the base is worked back from it.
            val base = quote.totalCost / (taxRate.coerceAtLeast(0.0) + 1.0)
            Card(Modifier.fillMaxWidth()) {
                FiscalQuoteCardContent(quote, regime, pct, base, quote.totalCost - base)
                Row(Modifier.padding(start = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Cobro:", style = MaterialTheme.typography.labelSmall)
                    B2BFinanceEscrowLabel(quote)
                }
            }
        }
        item { Text("Facturas emitidas", fontWeight = FontWeight.Bold, color = SoluNavy) }
        // The placeholder item is added only when this professional has no invoices.
        if (proInvoices.isEmpty()) item(content = B2BFinanceFiscalTabSlots.`lambda-2`)
        // Unlike the quote cards, each invoice shows the regime and rate stored on the invoice
        // itself (taxType and vatRate). Changing the selection above therefore does not change how
        // already issued invoices are displayed.
        items(proInvoices, key = { it.id }) { invoice ->
            Card(onClick = ViewInvoiceAction(viewModel, invoice), modifier = Modifier.fillMaxWidth()) {
                FiscalInvoiceCardContent(invoice, FiscalTaxRegime.fromCode(invoice.taxType), FiscalTaxCatalog.formatPercentNumber(invoice.vatRate))
            }
        }
    }
}
