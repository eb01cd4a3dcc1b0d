/*
 * Shows a modal bottom sheet in which a professional prices a service request and sends a quote
 * for it. SendQuoteBottomSheet keeps five pieces of local state: labor, materials, days, the
 * message and the selected template id. They are seeded from the view model's selected template
 * and overwritten when that selection changes, when the demo quick-fill button is used or when a
 * TemplateChip is tapped. The user can also edit them freely in the text fields. TemplateChip owns
 * no state; it receives setter lambdas, and both it and the sheet call buildTemplateQuoteMessage,
 * so a template produces the same message whichever path applies it. On submit the parsed fields
 * go to sendQuoteFromPro, and every exit path calls selectTemplateForQuote(null) before onDismiss.
 */
package com.example.ui.b2b

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.ServiceRequestEntity
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.QuoteTemplate
import com.example.ui.MainViewModel
import com.example.ui.components.CategoryIcon
import com.example.ui.components.UrgencyBadgeView
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy
import java.util.Locale

/**
 * The request supplies the client, title, address and category that are shown, and its id is the
 * quote target. The viewModel supplies templates, tax settings, the demo flag and the send action.
 * onDismiss runs only after the template selection has been cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendQuoteBottomSheet(
    request: ServiceRequestEntity,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // skipPartiallyExpanded makes the sheet open straight to its full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Collected as Compose state, so the chip row updates whenever the view model emits a new
    // list. An empty list hides the whole template section.
    val templates by viewModel.quoteTemplates.collectAsState()
    // Read both for the initial field values below and as the LaunchedEffect key, so a template
    // selected before or while the sheet is open fills the form.
    val initialSelectedTemplate by viewModel.selectedTemplateForQuote.collectAsState()
    // Type and rate only feed FiscalTaxCatalog.describeTax for the invoice label in the summary
    // card. They never change totalCost.
    val fiscalTaxType by viewModel.selectedFiscalTaxType.collectAsState()
    val fiscalTaxRate by viewModel.selectedFiscalTaxRate.collectAsState()
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()

    // remember with no key runs its initializer once while the sheet stays in composition, so
    // these values come from the first emitted template only. Later selections arrive through the
    // LaunchedEffect below.
    var selectedTemplateId by remember { mutableStateOf(initialSelectedTemplate?.id) }
    // Costs are kept as text so the fields can hold partial input. Cents are kept, so a template
    // laborCost of 45.9 seeds "45.90". Without a template the defaults are 45 for labor, 25 for
    // materials and 1 day.
    var laborCostText by remember { mutableStateOf(initialSelectedTemplate?.let { formatCostText(it.laborCost) } ?: "45") }
    // The materials field folds in effectiveCalloutFee: a materialsCost of 20.0 plus an
    // effectiveCalloutFee of 15.0 seeds "35". There is no separate callout field, so that amount
    // is sent as part of materialsCost.
    var materialsCostText by remember { mutableStateOf(initialSelectedTemplate?.let { formatCostText(it.materialsCost + it.effectiveCalloutFee) } ?: "25") }
    var estimatedDaysText by remember { mutableStateOf(initialSelectedTemplate?.let { it.estimatedDays.toString() } ?: "1") }
    var messageText by remember { 
        mutableStateOf(
            if (initialSelectedTemplate != null) {
                // The !! is needed because initialSelectedTemplate is a delegated property, and
                // Kotlin cannot smart cast it after the null check.
                buildTemplateQuoteMessage(request, initialSelectedTemplate!!)
            } else {
                "Hola ${request.clientName}. Puedo realizar el trabajo con garantía y materiales de primera calidad. Sin comisiones añadidas."
            }
        ) 
    }

    // Observe selected template changes asynchronously
    LaunchedEffect(initialSelectedTemplate) {
        // Runs on first composition and again whenever the selected template changes. On the first
        // run it writes the same values the initializers produced. A null selection leaves the
        // fields untouched, so clearing the selection never wipes user input.
        initialSelectedTemplate?.let { tpl ->
            selectedTemplateId = tpl.id
            laborCostText = formatCostText(tpl.laborCost)
            materialsCostText = formatCostText(tpl.materialsCost + tpl.effectiveCalloutFee)
            estimatedDaysText = tpl.estimatedDays.toString()
            // Replaces whatever message the user typed, so a template selected from elsewhere
            // discards manual edits.
            messageText = buildTemplateQuoteMessage(request, tpl)
        }
    }

    // Recomputed on every recomposition, so the total follows each keystroke. Text that does not
    // parse counts as 0.0 instead of failing: "abc" for labor and "25" for materials give a total
    // of 25.
    val laborCost = laborCostText.toDoubleOrNull() ?: 0.0
    val materialsCost = materialsCostText.toDoubleOrNull() ?: 0.0
    
    // Total cost is 100% labor + materials. 0% commission!
    val totalCost = laborCost + materialsCost

    // onDismissRequest fires on a swipe down or a tap outside the sheet. Like the close icon and
    // the send callback, it clears the view model's template selection before calling onDismiss,
    // so all three exits leave the same state.
    ModalBottomSheet(
        onDismissRequest = {
            viewModel.selectTemplateForQuote(null)
            onDismiss()
        },
        modifier = modifier.testTag("send_quote_bottom_sheet"),
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Scrollable because the form can be taller than the sheet, for example on small screens
        // or with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Header with Zero Commission badging
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title column the leftover width, so the close icon is never
                // pushed out of the row.
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(
                        "Enviar Presupuesto al Cliente",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "0% Comisiones por servicio • Ingreso 100% íntegro",
                        style = MaterialTheme.typography.bodySmall,
                        color = SoluGreen,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Same exit as onDismissRequest: clear the selection first, then notify the
                // caller.
                IconButton(onClick = {
                    viewModel.selectTemplateForQuote(null)
                    onDismiss()
                }) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Service Summary details card
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weighted so that a long two-line title is cut with an ellipsis instead
                        // of squeezing out the urgency badge on the right.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                            CategoryIcon(category = request.getServiceCategory(), modifier = Modifier.size(16.dp), tint = SoluNavy)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = request.title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        
                        // Urgency Badge
                        UrgencyBadgeView(request.getUrgencyLevel())
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Cliente: ${request.clientName} • ${request.address}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Demo Quick-Fill button
            if (isDemoModeEnabled) {
                // Overwrites all four fields with fixed sample values and sets selectedTemplateId
                // to null, so no chip stays highlighted. It leaves the view model's selection
                // alone.
                OutlinedButton(
                    onClick = {
                        laborCostText = "65"
                        materialsCostText = "35"
                        estimatedDaysText = "1"
                        selectedTemplateId = null
                        messageText = "Hola ${request.clientName}. Incluyo desmontaje completo, sustitución con recambio homologado y prueba de estanqueidad con 12 meses de garantía oficial."
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_demo_example_send_quote"),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, SoluBlue)
                ) {
                    Text("Rellenar con ejemplo", color = SoluBlue)
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Quick Select Template section
            if (templates.isNotEmpty()) {
                // The header row and the chips share one column, so the whole block disappears
                // together when templates is empty.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                            Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(16.dp), tint = SoluNavy)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                "Autocompletar con Plantilla:",
                                style = MaterialTheme.typography.labelMedium,
                                color = SoluNavy,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Template count
                        Text(
                            "${templates.size} plantillas",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // Sort to ensure relevance is prioritized
                    val relevantTemplates = remember(templates, request) {
                        // sortedByDescending on a Boolean puts matching categories first, because
                        // true sorts above false. The sort is stable, so each group keeps the view
                        // model's order. For categories B, A, C, A and a request in A, the chips
                        // read A, A, B, C. remember recomputes only when templates or request
                        // change.
                        templates.sortedByDescending { it.category == request.getServiceCategory() }
                    }
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // items by count passes only an index, so TemplateChip looks up its
                        // template in relevantTemplates itself. The five lambdas let it write this
                        // sheet's local state.
                        items(relevantTemplates.size) { index ->
                            TemplateChip(
                                list = relevantTemplates,
                                index = index,
                                request = request,
                                selectedTemplateId = selectedTemplateId,
                                {selectedTemplateId = it},
                                {laborCostText = it},
                                {materialsCostText = it},
                                {estimatedDaysText = it},
                                {messageText = it}
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                }
            }

            // Inputs row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Labor Cost text fields
                Column(modifier = Modifier.weight(1f)) {
                    Text("Mano de obra (€)", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Any text is accepted here. Parsing happens only when laborCost is derived,
                    // so invalid input shows up as a total without labor rather than as an error.
                    OutlinedTextField(
                        value = laborCostText,
                        onValueChange = { laborCostText = it },
                        modifier = Modifier.fillMaxWidth().testTag("input_quote_labor"),
                        shape = RoundedCornerShape(12.dp),
                        singleLine = true
                    )
                }

                // Materials Cost text fields
                Column(modifier = Modifier.weight(1f)) {
                    Text("Materiales (€)", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    // After a template is applied, this value already contains its callout fee,
                    // and it is sent as materialsCost unchanged.
                    OutlinedTextField(
                        value = materialsCostText,
                        onValueChange = { materialsCostText = it },
                        modifier = Modifier.fillMaxWidth().testTag("input_quote_materials"),
                        shape = RoundedCornerShape(12.dp),
                        singleLine = true
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Summary Calculation Card (0% commission!)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF6FF)) // Azul muy pálido
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        Text("Presupuesto Total al Cliente", style = MaterialTheme.typography.labelMedium, color = SoluNavy)
                        // The commission part of the label is fixed text. Only the tax description
                        // varies, with the view model's tax type and rate.
                        Text("Comisión Soluhogar: 0,00 € (0%) • Factura: ${FiscalTaxCatalog.describeTax(fiscalTaxType, fiscalTaxRate)}", style = MaterialTheme.typography.labelSmall, color = SoluGreen, fontWeight = FontWeight.Bold)
                    }
                    // The display truncates rather than rounds: 45.5 labor plus 20.0 materials
                    // shows "65 €". The unrounded doubles are what get submitted.
                    Text(
                        text = "${totalCost.toInt()} €",
                        style = MaterialTheme.typography.headlineMedium,
                        color = SoluNavy,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Estimated Execution Days input field
            Text("Plazo estimado de ejecución (días laborables)", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // The days text is parsed only on submit. Blank or non-integer text, such as "2.5",
            // falls back to 1 day there.
            OutlinedTextField(
                value = estimatedDaysText,
                onValueChange = { estimatedDaysText = it },
                modifier = Modifier.fillMaxWidth().testTag("input_quote_days"),
                shape = RoundedCornerShape(12.dp),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Custom Message Text input field
            Text("Mensaje explicativo para el cliente", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // Multi-line so that longer template messages can be edited in place. minLines and
            // heightIn keep room for text even when the field is empty.
            OutlinedTextField(
                value = messageText,
                onValueChange = { messageText = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).testTag("input_quote_message"),
                minLines = 3,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Submit Quote button
            Button(
                onClick = {
                    val days = estimatedDaysText.toIntOrNull() ?: 1
                    viewModel.sendQuoteFromPro(
                        request.id,
                        laborCost,
                        materialsCost,
                        days,
                        messageText
                    ) {
                        // This lambda is the only path that closes the sheet after sending. If
                        // sendQuoteFromPro never invokes it, the sheet stays open with the user's
                        // input intact.
                        viewModel.selectTemplateForQuote(null)
                        onDismiss()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .testTag("btn_confirm_send_quote"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
            ) {
                Text("Enviar Presupuesto", fontWeight = FontWeight.Bold)
            }
            
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Build a fully customized message based on the selected quote template.
 */
private fun buildTemplateQuoteMessage(request: ServiceRequestEntity, tpl: QuoteTemplate): String {
    // Sentences are collected and then joined with single spaces, so optional ones can be skipped
    // without leaving double spaces.
    val parts = mutableListOf<String>()
    // trim removes the trailing space when the description is empty, leaving just the greeting,
    // the client name and a period.
    parts.add("Hola ${request.clientName}. ${tpl.description}".trim())
    // A blank materialsDetail, whether empty or only whitespace, adds no sentence.
    if (tpl.materialsDetail.isNotBlank()) {
        parts.add("Materiales: ${tpl.materialsDetail}.")
    }
    // A zero or negative fee adds nothing. A positive fee is shown truncated, so 15.9 prints as
    // "15 €". calloutDeductible chooses between wording that says the fee is waived on acceptance
    // and wording that says it is included.
    if (tpl.calloutFee > 0) {
        if (tpl.calloutDeductible) {
            parts.add("Desplazamiento (${tpl.calloutFee.toInt()} €) bonificado al aceptar.")
        } else {
            parts.add("Incluye desplazamiento de ${tpl.calloutFee.toInt()} €.")
        }
    }
    // Payment terms, validity and warranty are always appended, whatever their values.
    parts.add("Pago: ${tpl.paymentTerms}. Validez de la oferta: ${tpl.validityDays} días.")
    parts.add("Incluye ${tpl.warrantyMonths} meses de garantía oficial y 0% de comisiones añadidas.")
    if (tpl.technicalNotes.isNotBlank()) {
        parts.add("Notas técnicas: ${tpl.technicalNotes}.")
    }
    // For example, description "Cambio de grifo", no materials detail, a non-deductible fee of 20,
    // terms "Al contado", 15 days, 12 months and no notes produce: greeting, "Cambio de grifo
    // Incluye desplazamiento de 20 €. Pago: Al contado. Validez de la oferta: 15 días." and then
    // the warranty sentence.
    return parts.joinToString(" ")
}

/**
 * Formats an amount for a cost field, keeping cents when present.
 */
internal fun formatCostText(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.ROOT, "%.2f", value)

/**
 * Selectable chip representing one quote template preset in [SendQuoteBottomSheet].
 */
@Composable
private fun TemplateChip(
    list: List<QuoteTemplate>,
    index: Int,
    request: ServiceRequestEntity,
    selectedTemplateId: String?,
    updateSelectedTemplateId: (String?) -> Unit,
    updateLaborCost: (String) -> Unit,
    updateMaterialsCost: (String) -> Unit,
    updateEstimatedDays: (String) -> Unit,
    updateMessageText: (String) -> Unit
) {
    // The lookup stays in range because the chips are created with items(relevantTemplates.size).
    val tpl = list[index]
    // The total uses the same three amounts a tap writes into the form. laborCost 40.0,
    // materialsCost 20.0 and effectiveCalloutFee 15.0 show "75€".
    val total = tpl.laborCost + tpl.materialsCost + tpl.effectiveCalloutFee
    // The highlight depends only on the id passed in. Editing the cost fields after a tap keeps
    // this chip highlighted, while the quick-fill button clears it.
    val isSelected = tpl.id == selectedTemplateId

    // Customize chip colors based on selected state
    val container = if (isSelected) Color(0xFFEFF6FF) else MaterialTheme.colorScheme.surfaceVariant
    val contentColor = if (isSelected) SoluBlue else MaterialTheme.colorScheme.onSurfaceVariant

    // A tap applies the template through the sheet's setters. All five writes happen in one click
    // handler, so the next recomposition sees them together. Tapping an already selected chip
    // applies it again and overwrites any edits. selectTemplateForQuote is never called here, so
    // the view model's selection and the LaunchedEffect are not involved.
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = container),
        border = BorderStroke(1.dp, if (isSelected) SoluBlue.copy(alpha = 0.3f) else Color.Transparent),
        modifier = Modifier
            .clickable {
                // Uses the same formatting and callout-fee folding as the sheet's initial values,
                // so a chip tap and a preselected template fill in identical text.
                updateLaborCost(formatCostText(tpl.laborCost))
                updateMaterialsCost(formatCostText(tpl.materialsCost + tpl.effectiveCalloutFee))
                updateEstimatedDays(tpl.estimatedDays.toString())
                updateSelectedTemplateId(tpl.id)
                updateMessageText(buildTemplateQuoteMessage(request, tpl))
            }
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = tpl.title,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = contentColor
            )
            Spacer(modifier = Modifier.height(2.dp))
            // Truncated like the summary card, with no space before the euro sign.
            Text(
                text = "${total.toInt()}€",
                style = MaterialTheme.typography.labelSmall,
                color = contentColor
            )
        }
    }
}
