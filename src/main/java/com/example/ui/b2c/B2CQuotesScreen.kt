/*
 * The client's Quotes tab: each request the signed-in client published, newest first, with its
 * progress and the quotes professionals sent for it. The actions follow the quote's life cycle:
 * accept (or sign and accept), pay into escrow, follow the professional's trip, release the
 * payment or open a dispute, then the invoice, the warranty, a review and repeating the job. Each
 * button hands its request or quote to one of the b2c handler objects, which call the view model.
 * A dispute's ruling is not taken here: it belongs to the director's escrow card (dashboard).
 */
package com.example.ui.b2c

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.model.RequestStatus
import com.example.ui.MainViewModel
import com.example.ui.components.ProTransitTrackingBanner
import com.example.ui.components.WriteReviewDialog
import com.example.ui.localization.tr
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy
import com.example.util.PlatformActionHelper

/**
 * Builds the client's request list from four collected flows: it keeps the requests whose
 * clientName matches the signed-in account's name, ignoring case. When there is no account, every
 * request is kept. It then splits them by the chip filter, renders one card per request with that
 * request's quotes, and opens the review dialog when a card reports a quote to rate.
 */
@Composable
fun B2CQuotesScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val account by viewModel.currentAccount.collectAsState()
    val requests by viewModel.allRequests.collectAsState()
    val quotes by viewModel.allQuotes.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()
    // rememberSaveable keeps the chosen filter across configuration changes. The review target
    // below uses plain remember and is lost on recreation.
    var showCompleted by rememberSaveable { mutableStateOf(false) }
    // A non-null pair both triggers the review dialog and supplies the professional and job title
    // it needs; setting it back to null closes the dialog.
    var reviewTarget by remember { mutableStateOf<Pair<ServiceRequestEntity, QuoteEntity>?>(null) }
    // Requests carry the client's name, not an id, so the signed-in client's are matched by name.
    val myRequests = requests.filter { req -> account?.let { req.clientName.equals(it.name, ignoreCase = true) } ?: true }
    // The status string is compared with the enum name, so the completed list holds only COMPLETED
    // requests and the active list holds every other status, including unrecognised strings.
    val shown = myRequests.filter { (it.status == RequestStatus.COMPLETED.name) == showCompleted }

    // The header, the empty notice, the cards and the trailing spacer are all items of this one
    // lazy list, so they scroll together.
    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("b2c_quotes_screen")) {
        item {
            Text(tr("requests_header_title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !showCompleted, onClick = { showCompleted = false }, label = { Text(tr("filter_active")) })
                FilterChip(selected = showCompleted, onClick = { showCompleted = true }, label = { Text(tr("filter_completed")) }, modifier = Modifier.testTag("chip_filter_completed"))
            }
        }
        // The same empty notice and publish button appear under both filters; an empty completed
        // list also offers to post a new request.
        if (shown.isEmpty()) {
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
                    Text("Aún no tienes solicitudes en esta lista.", style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = { viewModel.openCreateRequest() }, colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)) {
                        Text(tr("btn_post_request"))
                    }
                }
            }
        }
        // Each request's id is the item key, so ids must be unique within the shown list; Compose
        // rejects duplicate keys. Quotes are matched to their request by requestId on every
        // recomposition.
        items(shown, key = { it.id }) { request ->
            ClientRequestCard(
                request = request,
                quotes = quotes.filter { it.requestId == request.id },
                viewModel = viewModel,
                onReview = { quote -> reviewTarget = request to quote }
            )
        }
        // Trailing space after the last card.
        item { Spacer(Modifier.height(24.dp)) }
    }

    // Submitting hands the professional's id, the rating and the comment to submitReview. The
    // reviewer's name falls back to the request's clientName when no account is signed in. The
    // dialog closes through the completion lambda, and dismissing clears the target without
    // submitting.
    reviewTarget?.let { (request, quote) ->
        WriteReviewDialog(
            proName = quote.proName,
            isDemoMode = isDemoMode,
            onDismiss = { reviewTarget = null },
            onSubmit = { rating, comment ->
                viewModel.submitReview(quote.proId, rating, comment, account?.name ?: request.clientName, request.title) { reviewTarget = null }
            }
        )
    }
}

/**
 * Draws one request: its summary line, a progress bar for its status, its attachments, one block
 * per quote, and the request-level actions. Which actions appear depends on the parsed status.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClientRequestCard(
    request: ServiceRequestEntity,
    quotes: List<QuoteEntity>,
    viewModel: MainViewModel,
    onReview: (QuoteEntity) -> Unit
) {
    // The context is needed only by RepeatRequestAction below.
    val context = LocalContext.current
    // Professionals are looked up by id for each quote's phone number and for the professional
    // passed to the booking dialog.
    val professionals by viewModel.allProfessionals.collectAsState()
    // Collected so the invoice button knows, as openInvoiceForRequest does, whether one exists.
    val invoices by viewModel.allInvoices.collectAsState()
    // An unknown or misspelled status string falls back to OPEN rather than failing, so such a
    // request shows the first step and no request-level actions.
    val status = RequestStatus.entries.find { it.name == request.status } ?: RequestStatus.OPEN
    // Each handler is remembered against its inputs and rebuilt only when one of those keys
    // changes by equality, so a changed request gets fresh handlers bound to it.
    val openMedia = remember(viewModel) { OpenMediaHandler(viewModel) }
    val markCompleted = remember(viewModel, request) { MarkCompletedHandler(viewModel, request) }
    val openInvoice = remember(viewModel, request) { OpenInvoiceHandler(viewModel, request) }
    val repeatRequest = remember(viewModel, request, context) { RepeatRequestAction(viewModel, request, context) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("client_request_${request.id}"), shape = RoundedCornerShape(14.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(request.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                "${tr("cat_${request.category}")} • ${request.getUrgencyLevel().label} • ${request.budgetEstimate.toInt()} € • ${request.address}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Progress through the request's five steps
            Text(status.label, color = SoluNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp).testTag("request_status_${request.id}"))
            // The fraction is (stepIndex + 1) over the number of enum entries. With five entries,
            // stepIndex 2 gives 3 / 5 = 0.6, and the last step gives 1.0.
            LinearProgressIndicator(progress = { (status.stepIndex + 1) / RequestStatus.entries.size.toFloat() }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            // Attachment buttons are numbered from 1 in list order, so the third URL reads
            // "Adjunto 3".
            if (request.getMediaList().isNotEmpty()) {
                FlowRow {
                    request.getMediaList().forEachIndexed { index, url ->
                        TextButton(onClick = { openMedia(url) }) { Text("📷 Adjunto ${index + 1}") }
                    }
                }
            }
            // The waiting message shows only while no quote for this request exists; any quote,
            // even a rejected one, hides it.
            if (quotes.isEmpty()) {
                Text("Esperando presupuestos de profesionales cercanos…", style = MaterialTheme.typography.bodySmall)
            }
            // A divider precedes every quote block, so the first block is also separated from the
            // progress bar above.
            quotes.forEach { quote ->
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // proPhone is an empty string when no professional has the quote's proId, and that
                // empty value reaches the call action in the tracking banner.
                ClientQuoteBlock(
                    request = request,
                    quote = quote,
                    viewModel = viewModel,
                    proPhone = professionals.find { it.id == quote.proId }?.phone.orEmpty(),
                    onReview = onReview
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Finishing the job and booking a visit are offered only while the request is
                // ACCEPTED or IN_PROGRESS.
                if (status == RequestStatus.ACCEPTED || status == RequestStatus.IN_PROGRESS) {
                    OutlinedButton(onClick = markCompleted, modifier = Modifier.testTag("btn_mark_completed_${request.id}")) { Text("Marcar como finalizado") }
                    // The professional chosen is the one whose id matches the proId of this
                    // request's quote whose id equals acceptedQuoteId. With no accepted quote, or
                    // no matching professional, the booking dialog receives null.
                    OutlinedButton(onClick = {
                        val pro = professionals.find { p -> quotes.any { it.id == request.acceptedQuoteId && it.proId == p.id } }
                        viewModel.openBookAppointmentDialog(pro, request)
                    }) { Text("📅 Agendar visita") }
                }
                // Only a COMPLETED request offers its invoice and a repeat of the job.
                if (status == RequestStatus.COMPLETED) {
                    // The label says "Ver" when any invoice has this request's id and "Generar"
                    // otherwise; both call the same handler.
                    OutlinedButton(onClick = openInvoice, modifier = Modifier.testTag("btn_invoice_${request.id}")) {
                        Text(if (invoices.any { it.requestId == request.id }) "🧾 Ver factura" else "🧾 Generar factura")
                    }
                    OutlinedButton(onClick = repeatRequest, modifier = Modifier.testTag("btn_repeat_${request.id}")) { Text("🔁 Repetir encargo") }
                }
            }
        }
    }
}

/**
 * Draws one quote: its price breakdown, status, the professional's travel banner, the closing
 * report and the escrow state, followed by the buttons the quote's current status and escrow state
 * allow. Those buttons run roughly in life-cycle order.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClientQuoteBlock(
    request: ServiceRequestEntity,
    quote: QuoteEntity,
    viewModel: MainViewModel,
    proPhone: String,
    onReview: (QuoteEntity) -> Unit
) {
    // The context is used for dialing the professional and by ReleaseEscrowHandler.
    val context = LocalContext.current
    val acceptQuote = remember(viewModel, request) { AcceptQuoteHandler(viewModel, request) }
    val openSignature = remember(viewModel) { OpenSignatureHandler(viewModel) }
    val openEscrow = remember(viewModel) { OpenEscrowHandler(viewModel) }
    val releaseEscrow = remember(viewModel, context) { ReleaseEscrowHandler(viewModel, context) }
    val openDispute = remember(viewModel) { OpenDisputeHandler(viewModel) }
    val openWarranty = remember(viewModel) { OpenWarrantyHandler(viewModel) }
    val openChat = remember(viewModel, request) { OpenDirectChatHandler(viewModel, request) }
    val selectPro = remember(viewModel, request) { SelectProfessionalHandler(viewModel, request) }
    val openMedia = remember(viewModel) { OpenMediaHandler(viewModel) }
    // Quote and escrow states are plain strings compared with literals, so a value in a different
    // case matches none of the branches below.
    val isAccepted = quote.status == "ACCEPTED"

    Column(modifier = Modifier.testTag("client_quote_${quote.id}")) {
        // Tapping the professional's name hands the quote to SelectProfessionalHandler.
        Row {
            Text(
                quote.proName,
                fontWeight = FontWeight.Bold,
                color = SoluNavy,
                modifier = Modifier.weight(1f).clickable { selectPro(quote) }
            )
            // %.2f formats with the default locale, so 90.5 becomes "90.50 €", or "90,50 €" where
            // the locale uses a decimal comma.
            Text("%.2f €".format(quote.totalCost), fontWeight = FontWeight.Bold, color = SoluGreen)
        }
        // The travel fee is appended only when it is above zero. A fee of 25 marked deductible
        // adds " • Desplazamiento 25.00 € (descontable)"; a deductible flag with no fee shows
        // nothing.
        Text(
            "Mano de obra %.2f € • Materiales %.2f € • %d días".format(quote.laborCost, quote.materialsCost, quote.estimatedDays) +
                if (quote.calloutFee > 0) " • Desplazamiento %.2f €%s".format(quote.calloutFee, if (quote.calloutFeeDeductible) " (descontable)" else "") else "",
            style = MaterialTheme.typography.labelSmall
        )
        // A blank message from the professional is omitted entirely.
        if (quote.message.isNotBlank()) Text(quote.message, style = MaterialTheme.typography.bodySmall)
        // Any status other than ACCEPTED or REJECTED, including an unknown one, reads as awaiting
        // the client's decision.
        Text(
            when (quote.status) {
                "ACCEPTED" -> "✅ " + tr("status_accepted")
                "REJECTED" -> "Descartado"
                else -> "Pendiente de tu decisión"
            },
            style = MaterialTheme.typography.labelMedium,
            color = if (isAccepted) SoluGreen else MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The banner is given every quote and decides for itself what to show. Its call button
        // dials proPhone, which can be empty.
        ProTransitTrackingBanner(quote, onCall = { PlatformActionHelper.safeDialPhone(context, proPhone) }, modifier = Modifier.padding(vertical = 4.dp))
        // The closing report appears when there is either evidence media or notes, so its label
        // can show with empty notes.
        if (quote.getCompletionMediaList().isNotEmpty() || quote.completionNotes.isNotBlank()) {
            Text("🏁 Informe de cierre: ${quote.completionNotes}", style = MaterialTheme.typography.bodySmall)
            FlowRow {
                quote.getCompletionMediaList().forEachIndexed { index, url ->
                    TextButton(onClick = { openMedia(url) }) { Text("📷 Evidencia ${index + 1}") }
                }
            }
        }
        // The escrow state as the client follows it; the rulings on a dispute are the director's.
        if (quote.escrowStatus != "NONE") {
            // Every escrow value besides the three named ones and NONE, such as RELEASED_TO_PRO or
            // an unknown string, shows the released text. The resolution notes are appended only
            // when they are non-null.
            Text(
                when (quote.escrowStatus) {
                    "HELD_IN_ESCROW" -> "🔒 %.2f € en custodia (%s)".format(quote.escrowAmount, quote.escrowPaymentMethod)
                    "DISPUTED" -> "⚖️ Disputa en arbitraje: ${quote.disputeReason.orEmpty()}"
                    "REFUNDED" -> "↩️ Importe reembolsado"
                    else -> "✅ Pago liberado al profesional" + (quote.disputeResolutionNotes?.let { " • $it" } ?: "")
                },
                style = MaterialTheme.typography.labelMedium,
                color = SoluNavy,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
        // Each condition below is checked on its own, so several groups of buttons can show at
        // once.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Accepting or signing is possible only while this quote is PENDING and the request
            // has no accepted quote. Once one quote is accepted, the other pending quotes lose
            // both buttons.
            if (quote.status == "PENDING" && request.acceptedQuoteId == null) {
                Button(onClick = { acceptQuote(quote.id) }, modifier = Modifier.testTag("btn_accept_quote_${quote.id}"), colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)) {
                    Text("Aceptar")
                }
                OutlinedButton(onClick = { openSignature(quote) }, modifier = Modifier.testTag("btn_sign_quote_${quote.id}")) { Text("✍️ " + tr("digital_signature")) }
            }
            // The deposit is offered once the quote is accepted and before any escrow state
            // exists.
            if (isAccepted && quote.escrowStatus == "NONE") {
                Button(onClick = { openEscrow(quote) }, modifier = Modifier.testTag("btn_escrow_${quote.id}"), colors = ButtonDefaults.buttonColors(containerColor = SoluGreen)) {
                    Text("🔒 " + tr("escrow_deposit"))
                }
            }
            // While money is held, the client can either release it or open a dispute; neither
            // button stays once the state moves on.
            if (quote.escrowStatus == "HELD_IN_ESCROW") {
                Button(onClick = { releaseEscrow(quote) }, modifier = Modifier.testTag("btn_release_${quote.id}"), colors = ButtonDefaults.buttonColors(containerColor = SoluGreen)) {
                    Text(tr("escrow_release"))
                }
                OutlinedButton(onClick = { openDispute(quote) }, modifier = Modifier.testTag("btn_dispute_${quote.id}")) {
                    Text(tr("open_dispute"), color = Color(0xFFDC2626))
                }
            }
            // The warranty button depends only on a warranty date being set, not on its value.
            if (quote.warrantyValidUntil != null) {
                OutlinedButton(onClick = { openWarranty(quote) }, modifier = Modifier.testTag("btn_warranty_${quote.id}")) { Text("🛡️ " + tr("warranty_6m")) }
            }
            // Rating is allowed after payment is released, or for an accepted quote once the
            // request is completed.
            if (quote.escrowStatus == "RELEASED_TO_PRO" || (isAccepted && request.status == RequestStatus.COMPLETED.name)) {
                OutlinedButton(onClick = { onReview(quote) }, modifier = Modifier.testTag("btn_review_${quote.id}")) { Text("⭐ Valorar") }
            }
            // Chat is hidden only for rejected quotes. The handler runs before switching to tab
            // index 3, so the chat is opened before that tab shows.
            if (quote.status != "REJECTED") {
                TextButton(onClick = { openChat(quote); viewModel.setB2cTab(3) }) { Text("💬 Chat") }
            }
        }
    }
}
