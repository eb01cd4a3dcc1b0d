/*
 * Renders one escrow quote as a bordered row, with the professional, cost, payment method and
 * optional signature line on the left and a column on the right that depends on escrowStatus. The
 * status string is read twice: once to pick the chip colour and label, then again to decide which
 * defence box and buttons appear under the chip. Click handlers get the view model, the quote and
 * the Android context, and they are called only from button lambdas, so nothing runs during
 * composition. Only DISPUTED and HELD_IN_ESCROW quotes show content beyond the chip.
 */
package com.example.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel

// Content of the escrow quote card: job summary on the left, status chip and actions on the right.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EscrowQuoteCard(
    escQuote: QuoteEntity,
    viewModel: MainViewModel,
    context: Context
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column whatever width is left after the right column is measured,
        // so long names wrap instead of pushing the chip out of the row.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            Text(text = "Trabajo para: ${escQuote.proName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // %.2f follows the default locale, so 150.5 prints as "150.50" or "150,50"; a null or
            // blank escrowPaymentMethod falls back to the fixed label.
            Text(
                text = String.format("Presupuesto: %.2f € • Método: %s",
                    escQuote.totalCost,
                    escQuote.escrowPaymentMethod?.takeIf { it.isNotBlank() } ?: "Pago Protegido SoluHogar"
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Only the presence of signature data matters and its contents are never read; a null
            // verification hash shows "Registrada".
            escQuote.clientSignatureData?.let { _ ->
                Text(
                    text = "Firma digital: ${escQuote.signatureVerificationHash ?: "Registrada"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF2563EB)
                )
            }
        }
        // The right column is held to at most 180 dp, so its long texts and the FlowRow wrap
        // inside it instead of taking the left column's width.
        Column(modifier = Modifier.widthIn(max = 180.dp), horizontalAlignment = Alignment.End) {
            // Status chip on the right
            val (neutralChip, neutralLabel) = when (escQuote.escrowStatus) {
                "HELD_IN_ESCROW" -> Color(0xFFFEF3C7) to "En Custodia"
                "DISPUTED"       -> Color(0xFFFEE2E2) to "Disputa Activa"
                "REFUNDED"       -> Color(0xFFF3E8FF) to "Reembolsado"
                else             -> Color(0xFFDCFCE7) to "Liberado"
            }
            // The status when above sends null and any unrecognised status to its else arm, so
            // those quotes display as "Liberado".
            Surface(shape = RoundedCornerShape(6.dp), color = neutralChip) {
                Text(
                    text = neutralLabel,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF503E21),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }

            // This when has no else branch, so REFUNDED, released and unknown statuses add nothing
            // below the chip.
            when (escQuote.escrowStatus) {
                "DISPUTED" -> {
                    Spacer(modifier = Modifier.height(4.dp))
                    // A null disputeReason falls back to a default text; the 10 sp copy of
                    // labelSmall keeps the line compact in the narrow right column.
                    Text(text = "Incidencia: ${escQuote.disputeReason ?: "Cliente no satisfecho"}", color = Color(0xFFDC2626), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                    // Pro defense block
                    if (!escQuote.proDefenseNotes.isNullOrBlank() || escQuote.proInsuranceClaimStatus == "CLAIM_OPEN") {
                        // In disputes the box needs non-blank notes or an open claim;
                        // DEFENSE_SUBMITTED on its own does not show it here.
                        Spacer(modifier = Modifier.height(4.dp))
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFFECFDF5),
                            border = BorderStroke(1.dp, Color(0xFF6EE7B7))
                        ) {
                            DisputeDefenseBox(escQuote)
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // FlowRow wraps the proof actions onto further lines when they don't fit the
                    // column width.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ProofActions(viewModel, escQuote, context)
                    }
                    // The tag includes the quote id so each card's button can be told apart in UI
                    // tests. The held branch reuses the same tag on its secondary button, and only
                    // one branch renders per card.
                    TextButton(
                        onClick = { InsureProClick(viewModel, escQuote, context) },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                        modifier = Modifier.testTag("btn_admin_insure_pro_${escQuote.id}")
                    ) { InsureLabel() }
                }
                "HELD_IN_ESCROW" -> {
                    // This check is wider than the one for disputes: DEFENSE_SUBMITTED also shows
                    // the box, so a submitted defence stays visible while funds are held.
                    if (!escQuote.proDefenseNotes.isNullOrBlank() || escQuote.proInsuranceClaimStatus == "CLAIM_OPEN" || escQuote.proInsuranceClaimStatus == "DEFENSE_SUBMITTED") {
                        Spacer(modifier = Modifier.height(4.dp))
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFFECFDF5),
                            border = BorderStroke(1.dp, Color(0xFF6EE7B7))
                        ) {
                            DisputeDefenseBox(escQuote)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // This button is shown for every held quote, whatever the defence state.
                        TextButton(
                            onClick = { HeldInsureProClick(viewModel, escQuote, context) },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) { InsureLabelHeld() }
                        // This uses the narrower condition, so with DEFENSE_SUBMITTED and blank
                        // notes the defence box appears but this button does not.
                        if (!escQuote.proDefenseNotes.isNullOrBlank() || escQuote.proInsuranceClaimStatus == "CLAIM_OPEN") {
                            TextButton(
                                onClick = { InsureProClick(viewModel, escQuote, context) },
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                                modifier = Modifier.testTag("btn_admin_insure_pro_${escQuote.id}")
                            ) { InsureLabel() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The professional's defence inside the green box of a disputed or held quote: the claim status,
 * the notes and the insurance payout once one was made.
 */
@Composable
private fun DisputeDefenseBox(quote: QuoteEntity) {
    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(
            text = "🛡️ Defensa del profesional${quote.proInsuranceClaimStatus?.let { " • $it" }.orEmpty()}",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF047857)
        )
        if (!quote.proDefenseNotes.isNullOrBlank()) {
            Text(text = quote.proDefenseNotes, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = Color(0xFF065F46), maxLines = 3)
        }
        if (quote.proInsurancePayoutAmount > 0.0) {
            Text(text = String.format("Cobertura pagada: %.2f €", quote.proInsurancePayoutAmount), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = Color(0xFF065F46))
        }
    }
}

/**
 * The director's actions on a disputed quote: open the client's and the professional's evidence
 * (when attached) in the media preview, and settle the dispute by refunding the client or
 * releasing the funds to the professional.
 */
@Composable
private fun ProofActions(viewModel: MainViewModel, quote: QuoteEntity, context: Context) {
    val onResult: (Boolean, String) -> Unit = { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
    quote.disputeEvidenceUrl?.takeIf { it.isNotBlank() }?.let { url ->
        TextButton(onClick = { viewModel.openMediaPreview(url) }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
            Text("Prueba cliente", style = MaterialTheme.typography.labelSmall)
        }
    }
    quote.proDefenseEvidenceUrl?.takeIf { it.isNotBlank() }?.let { url ->
        TextButton(onClick = { viewModel.openMediaPreview(url) }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
            Text("Prueba profesional", style = MaterialTheme.typography.labelSmall)
        }
    }
    TextButton(
        onClick = { viewModel.resolveDispute(quote.id, "REFUND_CLIENT", "Reembolso al cliente por dictamen de Dirección.", onResult) },
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        modifier = Modifier.testTag("btn_admin_refund_${quote.id}")
    ) { Text("Reembolsar", style = MaterialTheme.typography.labelSmall, color = Color(0xFF7C3AED)) }
    TextButton(
        onClick = { viewModel.resolveDispute(quote.id, "RELEASE_TO_PRO", "Fondos liberados al profesional por dictamen de Dirección.", onResult) },
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        modifier = Modifier.testTag("btn_admin_release_${quote.id}")
    ) { Text("Liberar al pro", style = MaterialTheme.typography.labelSmall, color = Color(0xFF047857)) }
}

/**
 * Covers the professional with the anti-fraud insurance: the dispute is settled as
 * PRO_INSURANCE_COVERED, which releases the net amount to the pro.
 */
private fun InsureProClick(viewModel: MainViewModel, quote: QuoteEntity, context: Context) {
    viewModel.resolveDispute(quote.id, "PRO_INSURANCE_COVERED", "Seguro Antifraude activado por Dirección.") { _, msg ->
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}

/**
 * Releases a held deposit to the professional, as the client's own release does.
 */
private fun HeldInsureProClick(viewModel: MainViewModel, quote: QuoteEntity, context: Context) {
    viewModel.releaseEscrowToPro(quote.id) { _, msg ->
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun InsureLabel() {
    Text("🛡️ Seguro Pro", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color(0xFF047857))
}

@Composable
private fun InsureLabelHeld() {
    Text("Liberar pago", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color(0xFF0284C7))
}
