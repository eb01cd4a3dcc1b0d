/*
 * Dialog in which the client pays an accepted quote into escrow (escrowTargetQuote). The client
 * picks a payment channel and confirms; depositEscrow runs the gateway checkout and holds the
 * money until the client releases it. The view model closes the dialog on success; its message is
 * shown as a toast either way.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluGreen

@Composable
fun EscrowDepositDialog(quote: QuoteEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Channel codes sent to the gateway, with the label the client reads.
    val channels = listOf("CARD" to "Tarjeta bancaria", "BIZUM" to "Bizum", "TRANSFER" to "Transferencia SEPA")
    var channel by remember { mutableStateOf(channels.first().first) }
    var isPaying by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!isPaying) onDismiss() },
        modifier = Modifier.testTag("escrow_deposit_dialog"),
        title = { Text("🔒 " + tr("escrow_deposit")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("%.2f €".format(quote.totalCost), fontWeight = FontWeight.Bold, color = SoluGreen, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "El importe del presupuesto de ${quote.proName} queda custodiado por SoluHogar y solo se libera al profesional cuando confirmes que el trabajo está bien hecho.",
                    style = MaterialTheme.typography.bodySmall
                )
                channels.forEach { (code, label) ->
                    FilterChip(selected = channel == code, onClick = { channel = code }, label = { Text(label) })
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isPaying = true
                    viewModel.depositEscrow(quote.id, channel) { _, msg ->
                        isPaying = false
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                },
                enabled = !isPaying,
                modifier = Modifier.testTag("btn_confirm_escrow"),
                colors = ButtonDefaults.buttonColors(containerColor = SoluGreen)
            ) { Text("Pagar %.2f €".format(quote.totalCost)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isPaying) { Text("Cancelar") } }
    )
}
