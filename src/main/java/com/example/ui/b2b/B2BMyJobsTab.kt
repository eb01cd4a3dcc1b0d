/*
 * The professional's jobs tab: every quote the professional sent, newest first, with the request
 * it answers. An accepted job carries its visit (start the trip with an ETA worked out from the
 * distance, mark the arrival, the arrival PIN the client checks at the door) and the completion
 * report; a job paid into escrow shows what was paid and, while the money is held or disputed,
 * the entry to the professional's insurance defence.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.model.QuoteStatus
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy

/**
 * The professional's ids across tables: the signed-in professional's, or the demo professional's
 * when no professional is signed in, as the view model's quote and payment paths choose.
 */
internal fun proAliases(viewModel: MainViewModel, account: UserAccountEntity?): Set<String> =
    viewModel.resolveProAliases(account?.takeIf { it.role == "PRO" }?.id ?: "pro_1")

@Composable
fun B2BMyJobsTab(viewModel: MainViewModel) {
    val account by viewModel.currentAccount.collectAsState()
    val quotes by viewModel.allQuotes.collectAsState()
    val requests by viewModel.allRequests.collectAsState()
    val location by viewModel.userLocation.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    val aliases = proAliases(viewModel, account)
    val myQuotes = quotes.filter { it.proId in aliases }.sortedByDescending { it.createdAt }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(tr("b2b_tab_jobs"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SoluNavy, modifier = Modifier.padding(top = 12.dp))
            message?.let { Text(it, color = SoluGreen, style = MaterialTheme.typography.bodySmall) }
        }
        if (myQuotes.isEmpty()) {
            item { Text("Aún no has enviado presupuestos. Busca trabajos en ${tr("b2b_tab_requests")}.", style = MaterialTheme.typography.bodySmall) }
        }
        items(myQuotes, key = { it.id }) { quote ->
            val request = requests.firstOrNull { it.id == quote.requestId }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(request?.title ?: "Solicitud ${quote.requestId}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(
                            when (quote.getQuoteStatus()) {
                                QuoteStatus.PENDING -> "⏳ Pendiente"
                                QuoteStatus.ACCEPTED -> "✅ Aceptado"
                                QuoteStatus.REJECTED -> "❌ No elegido"
                            },
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Text(
                        "${request?.clientName.orEmpty()} • ${quote.totalCost.toInt()} € • ${quote.estimatedDays} día(s)",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (quote.getQuoteStatus() == QuoteStatus.ACCEPTED && quote.completedAt == null) {
                        when (quote.proTransitStatus) {
                            "EN_ROUTE" -> {
                                Text("🚗 ${tr("pro_en_route")} • ~${quote.proTransitEtaMinutes} min", color = SoluBlue)
                                OutlinedButton(onClick = { viewModel.markProArrived(quote.id) { _, msg -> message = msg } }, modifier = Modifier.fillMaxWidth()) {
                                    Text("📍 He llegado al domicilio")
                                }
                            }
                            "ARRIVED" -> Text("📍 ${tr("pro_arrived")}", color = SoluGreen)
                            else -> {
                                val km = request?.let { LocationHelper.calculateDistanceKm(location.latitude, location.longitude, it.latitude, it.longitude) } ?: 0.0
                                val eta = LocationHelper.estimateArrivalMinutes(km)
                                OutlinedButton(onClick = { viewModel.startProTransit(quote.id, eta) { _, msg -> message = msg } }, modifier = Modifier.fillMaxWidth()) {
                                    Text("🚗 Iniciar desplazamiento (~$eta min)")
                                }
                            }
                        }
                        Text("🔑 PIN de llegada: ${quote.arrivalPin} (el cliente lo comprueba en la puerta)", style = MaterialTheme.typography.labelMedium)
                        Button(
                            onClick = { viewModel.openJobCompletionReport(quote) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
                        ) { Text("🏁 Enviar informe de finalización") }
                    }
                    if (quote.completedAt != null) {
                        Text("🏁 Trabajo finalizado: ${quote.completionNotes}", color = SoluGreen, style = MaterialTheme.typography.bodySmall)
                    }
                    // The escrow card of the director's panel settles and releases funds, so the
                    // professional gets only the summary and the defence of a held or disputed payment.
                    if (quote.escrowStatus == "HELD_IN_ESCROW" || quote.escrowStatus == "DISPUTED") {
                        B2BMyJobsEscrowContent(quote, viewModel::openProDefenseDialog)
                    } else if (quote.escrowStatus == "RELEASED_TO_PRO") {
                        Text("🔓 Pago liberado: ${"%.2f".format(quote.escrowNetToPro)} €", color = SoluGreen, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
