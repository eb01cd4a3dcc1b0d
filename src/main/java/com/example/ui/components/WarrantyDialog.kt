/*
 * The warranty certificate of a finished job (warrantyTargetQuote): its code, the days it still
 * runs and the legal terms. While it runs, the client can go on to claim a free repair, which
 * opens the warranty-claim dialog for the same quote.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WarrantyDialog(quote: QuoteEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val active = quote.isWarrantyActive()
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("warranty_dialog"),
        title = { Text("🛡️ " + tr("warranty_6m")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Certificado ${quote.warrantyCertificateCode ?: "OFICIAL"}", fontWeight = FontWeight.Bold, color = SoluNavy)
                Text("Profesional: ${quote.proName}", style = MaterialTheme.typography.bodySmall)
                quote.warrantyValidUntil?.let {
                    Text("Válida hasta ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it))}", style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    if (active) "Quedan ${quote.getWarrantyDaysRemaining()} días de garantía." else "La garantía de este trabajo ha vencido.",
                    fontWeight = FontWeight.Bold,
                    color = if (active) SoluGreen else MaterialTheme.colorScheme.error
                )
                if (quote.disputeResolutionStatus == "WARRANTY_REVIEW_REQUESTED") {
                    Text("Revisión en garantía solicitada: ${quote.disputeReason.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Garantía legal de 6 meses sobre la reparación (RD 58/1988 y RDL 1/2007): el profesional revisa y corrige sin coste cualquier defecto del trabajo realizado.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            if (active) {
                Button(
                    onClick = {
                        viewModel.closeWarrantyDialog()
                        viewModel.openWarrantyClaimDialog(quote)
                    },
                    modifier = Modifier.testTag("btn_claim_warranty"),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
                ) { Text("Reclamar en garantía") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}
