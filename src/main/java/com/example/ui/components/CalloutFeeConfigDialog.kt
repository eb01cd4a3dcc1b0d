/*
 * Shows a modal dialog for editing the fixed callout fee and whether that fee is deducted once the
 * customer accepts a quote. Two pieces of local Compose state, the fee text and the deductible
 * flag, start from the passed settings. They are changed by the text field, the checkbox and, in
 * demo mode, a preset button. Nothing is written back until the save button hands both values to
 * the view model, whose callback message is shown as a short toast; cancel and outside taps only
 * invoke the caller's dismiss lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.local.ProSettingsEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy

/**
 * settings supplies only the initial field values, because the remembered state is created once
 * per dialog instance and later changes to settings do not reset it.
 */
@Composable
fun CalloutFeeConfigDialog(
    settings: ProSettingsEntity,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Captured during composition so the save callback, which runs outside composition, can still
    // build a toast.
    val context = LocalContext.current
    // collectAsState without an initial value requires a StateFlow, and the preset button appears
    // or disappears as that flow's value changes.
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    // The stored fee is shown as a whole number because toInt truncates: 35.9 appears as "35", and
    // saving it unchanged would store 35.0.
    var feeText by remember { mutableStateOf(settings.calloutFee.toInt().toString()) }
    // Mirrors the checkbox and is sent together with the fee on save.
    var deductible by remember { mutableStateOf(settings.calloutFeeDeductible) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Precio de la Visita") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "Configura la tarifa fija que cobra tu empresa por acudir al domicilio a diagnosticar la avería. Conforme a la legislación, debe comunicarse al cliente con carácter previo a la visita.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The demo shortcut fills both fields but does not save, so the user still has to
                // press the confirm button.
                if (isDemoModeEnabled) {
                    OutlinedButton(
                        onClick = {
                            feeText = "35"
                            deductible = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_demo_example_callout_fee"),
                        shape = RoundedCornerShape(10.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, soluBlue)
                    ) {
                        Text("🔮 Usar Ejemplo Guiado (Precio Visita 35€)", fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                }
                // Every edit is reduced to its digits, so a pasted "3,50" becomes "350" and
                // decimals cannot be entered. This keeps the text parseable by the save handler in
                // every case except when it is empty.
                OutlinedTextField(
                    value = feeText,
                    onValueChange = { input -> feeText = input.filter(Char::isDigit) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("input_callout_fee"),
                    label = { Text("Precio de la Visita (€)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Groups the checkbox with its explanation so both read as one option.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(Color(0xFFF8FAFC)),
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFCBD5E1))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Apart from the demo preset, this is the only control that changes the
                        // deductible flag.
                        Checkbox(
                            checked = deductible,
                            onCheckedChange = { checked -> deductible = checked },
                            modifier = Modifier.testTag("check_callout_deductible")
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // weight(1f) gives the two texts the rest of the row's width, so long
                        // labels wrap instead of running past the card edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Deducible al aceptar presupuesto",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "Si el cliente aprueba la reparación, la visita se descuenta del total.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val newFee = feeText.toDoubleOrNull() ?: 30.0
                    viewModel.updateCalloutFee(newFee, deductible) { _, msg ->
                        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.heightIn(min = 44.dp).testTag("btn_save_callout_fee"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
            ) {
                Text("Guardar Precio")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelling discards any edits, since the fee text and flag live only in this
                // dialog's remembered state.
                Text("Cancelar", color = soluNavy)
            }
        }
    )
}
