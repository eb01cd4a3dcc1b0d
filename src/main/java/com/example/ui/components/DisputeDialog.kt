/*
 * Dialog in which the client opens a dispute on a quote whose payment is held (disputeTargetQuote):
 * a reason, the details and an optional photo or link as evidence. submitDispute keeps the money
 * under arbitration and closes the dialog on success; its message is shown as a toast.
 */
package com.example.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.localization.tr

/**
 * Collects a reason from four fixed choices, shown as filter chips with the first one preselected,
 * plus free-text notes and an evidence string. The user can type the evidence directly, or the
 * image picker fills it with the chosen image's URI, and a cancelled pick leaves it unchanged. The
 * intro shows escrowAmount when it is above zero and totalCost otherwise, so an escrowAmount of 0
 * with a totalCost of 120 reads 120.00 €. On confirm, notes and evidence are trimmed and blank
 * evidence is sent as null, so "  " becomes null. The body scrolls vertically so all fields stay
 * reachable on short screens.
 */
@Composable
fun DisputeDialog(quote: QuoteEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val reasons = listOf("Trabajo incompleto", "Calidad deficiente", "Daños en la vivienda", "Cobro distinto al presupuesto")
    var reason by remember { mutableStateOf(reasons.first()) }
    var notes by remember { mutableStateOf("") }
    var evidenceUrl by remember { mutableStateOf("") }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) evidenceUrl = uri.toString()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dispute_dialog"),
        title = { Text("⚠️ " + tr("open_dispute")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "El pago de ${"%.2f".format(quote.escrowAmount.takeIf { it > 0 } ?: quote.totalCost)} € a ${quote.proName} quedará retenido mientras la Dirección arbitra la incidencia.",
                    style = MaterialTheme.typography.bodySmall
                )
                reasons.forEach { r -> FilterChip(selected = reason == r, onClick = { reason = r }, label = { Text(r) }) }
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp).testTag("input_dispute_notes"),
                    placeholder = { Text("Explica qué ha ocurrido…") }
                )
                OutlinedTextField(
                    value = evidenceUrl,
                    onValueChange = { evidenceUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("Enlace o foto de prueba (opcional)") }
                )
                OutlinedButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Text("📷 Adjuntar foto")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    viewModel.submitDispute(quote.id, reason, notes.trim(), evidenceUrl.trim().ifBlank { null }) { _, msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier.testTag("btn_confirm_dispute"),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
            ) { Text("Abrir disputa") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
