/*
 * Dialog in which the client signs a quote on screen to accept it (signatureTargetQuote). The
 * strokes drawn on the pad are recorded by detectSignatureStrokes and sent as text, one stroke per
 * "|"-separated group of "x,y" points; an identity document may be added and is checked by the
 * view model. confirmDigitalSignature accepts the quote and closes the dialog on success.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy

/**
 * Records a signature as a list of finished strokes (paths) plus the stroke in progress
 * (currentPath), both kept across recompositions and filled by detectSignatureStrokes from pointer
 * input. The Canvas redraws every stroke with at least two points as a 4px navy polyline, so a
 * single tap leaves no mark. Confirming is enabled only once paths holds a stroke; each point is
 * rounded with %.0f and the points are joined with ";", so (10.4, 20.6) and (11, 21) become
 * "10,21;11,21". The trimmed document field is sent alongside, and every callback message appears
 * as a long toast.
 */
@Composable
fun DigitalSignatureDialog(quote: QuoteEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val currentPath = remember { mutableStateOf(emptyList<Offset>()) }
    val paths = remember { mutableStateListOf<List<Offset>>() }
    var documentId by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("digital_signature_dialog"),
        title = { Text("✍️ " + tr("digital_signature")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Firmando aceptas el presupuesto de %s por %.2f € (%d días).".format(quote.proName, quote.totalCost, quote.estimatedDays),
                    style = MaterialTheme.typography.bodySmall
                )
                Surface(shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, SoluNavy), color = Color.White) {
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .testTag("signature_pad")
                            .pointerInput(Unit) { detectSignatureStrokes(currentPath, paths) }
                    ) {
                        (paths + listOf(currentPath.value)).filter { it.size > 1 }.forEach { stroke ->
                            val path = Path().apply {
                                moveTo(stroke.first().x, stroke.first().y)
                                stroke.drop(1).forEach { lineTo(it.x, it.y) }
                            }
                            drawPath(path, SoluNavy, style = Stroke(width = 4f))
                        }
                    }
                }
                TextButton(onClick = { paths.clear() }) { Text("Borrar firma") }
                OutlinedTextField(
                    value = documentId,
                    onValueChange = { documentId = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_signer_document"),
                    singleLine = true,
                    label = { Text(tr("field_dni") + " (opcional)") }
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val signatureData = paths.joinToString("|") { stroke -> stroke.joinToString(";") { "%.0f,%.0f".format(it.x, it.y) } }
                    viewModel.confirmDigitalSignature(quote.id, signatureData, documentId.trim()) { _, msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                },
                // Nothing to send until something has been drawn on the pad.
                enabled = paths.isNotEmpty(),
                modifier = Modifier.testTag("btn_confirm_signature"),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
            ) { Text("Firmar y aceptar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
