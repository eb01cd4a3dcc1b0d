/*
 * Shows a modal dialog in which the user describes a defect that has come back on a quote's repair
 * and sends it as a warranty claim through the view model. Local state holds the typed description
 * and an in-flight flag. While a claim is pending, the flag disables both buttons and ignores
 * dismiss requests until the view model's callback returns. Blank input is rejected with a toast
 * before any call is made. Once the call returns, its message is toasted and the dialog closes
 * only on success.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

/**
 * The description and the submitting flag are remembered only while this dialog stays in
 * composition, so they reset to empty and false each time the caller shows it again.
 */
@Composable
fun WarrantyClaimDialog(
    quote: QuoteEntity,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The context is captured during composition so that the click handler and the later view
    // model callback can both show toasts with it.
    val context = LocalContext.current
    // This is collected as state, so turning demo mode on or off while the dialog is open adds or
    // removes the example button at the next recomposition.
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    var issueDescription by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // Taps outside the dialog and back presses call onDismiss only when no claim is in flight.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("🛡 Reclamación de Garantía") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // When the quote has no certificate code, the text shows the literal "OFICIAL", so
                // the notice never prints "null".
                val certificateCode = quote.warrantyCertificateCode ?: "OFICIAL"
                Text(
                    "Tu reparación está protegida por el Certificado Oficial $certificateCode (Real Decreto 58/1988). El profesional está obligado por ley a revisar y corregir cualquier defecto sin cobrar mano de obra ni desplazamiento.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                
                Spacer(Modifier.height(10.dp))

                // Shown only in demo mode. The button replaces whatever the user has typed with a
                // fixed sample description; it does not append to it.
                if (isDemoModeEnabled) {
                    OutlinedButton(
                        onClick = {
                            issueDescription = "Vuelve a rezumar agua por la junta sustituida en el sifón al cerrar la llave de paso."
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_demo_example_warranty"),
                        border = androidx.compose.foundation.BorderStroke(1.dp, SoluBlue),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                    ) {
                        Text("Usar aviso de garantía de ejemplo", fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                }
                
                Text("¿Qué anomalía o problema ha vuelto a presentarse?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = issueDescription,
                    onValueChange = { issueDescription = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp)
                        .testTag("input_warranty_issue_desc"),
                    placeholder = { Text("Describe con detalle el nuevo error...") },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (issueDescription.isBlank()) {
                        // isBlank treats whitespace-only input as empty, so "   " is rejected here
                        // just like "".
                        android.widget.Toast.makeText(context, "Por favor describe la incidencia.", android.widget.Toast.LENGTH_SHORT).show()
                        // Returning from the lambda at this point leaves isSubmitting false and
                        // never calls the view model, so the user can fix the text and tap again.
                        return@Button
                    }
                    isSubmitting = true
                    viewModel.submitWarrantyClaim(quote.id, issueDescription) { success, msg ->
                        isSubmitting = false
                        // The view model's message is shown for both outcomes, using the longer
                        // toast duration.
                        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
                        // On failure the dialog stays open with the description kept, and since
                        // isSubmitting was just reset, the user can retry right away.
                        if (success) onDismiss()
                    }
                },
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .testTag("btn_confirm_warranty_claim"),
                enabled = !isSubmitting,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
            ) {
                Text("Solicitar Subsanación Gratuita")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                Text("Cancelar")
            }
        }
    )
}
