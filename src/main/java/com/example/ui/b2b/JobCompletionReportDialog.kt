/*
 * Shows a modal bottom sheet for writing a quote's job completion report. Notes and media start as
 * copies of the quote's completionNotes and completionMediaList, and all edits change only that
 * local state. Edits come from the text field, from MediaPickerSection and, when the view model's
 * demo flag is on, from a sample loader. Saving sends the quote id, the current notes and a copy
 * of the media list to viewModel.submitJobCompletion. Its callback shows a toast and closes the
 * sheet; closing the sheet any other way drops the edits.
 */
package com.example.ui.b2b

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel
import com.example.ui.components.MediaPickerSection
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluGreen
import com.example.ui.theme.soluNavy

/**
 * Hoja (modal bottom sheet) de "Informe de Trabajo Terminado": el profesional sube
 * fotos/vídeos del trabajo realizado y escribe un resumen técnico de lo ejecutado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobCompletionReportDialog(
    quote: QuoteEntity,
    request: ServiceRequestEntity?,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The context is captured here so the save callback can show its Toast.
    val context = LocalContext.current
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height stop in
    // between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The demo flag is collected as state, so turning it on or off recomposes the sheet and shows
    // or hides both the demo button and the picker's sample items.
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()

    // The remember call has no keys, so the seed is read from the quote only on the first
    // composition. Passing another quote later does not reset the text.
    var notes by remember { mutableStateOf(quote.completionNotes) }
    // The media list is a snapshot-state copy, so adding or removing items recomposes the picker.
    // The quote's own list is left untouched until save.
    val mediaList = remember { mutableStateListOf<String>().apply { addAll(quote.getCompletionMediaList()) } }

    // Swiping the sheet away or tapping outside it calls onDismiss directly, so the edits are
    // discarded without being submitted.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        modifier = Modifier.testTag("job_completion_bottom_sheet")
    ) {
        // verticalScroll lets the form scroll when its content is taller than the expanded sheet,
        // for example with many media items.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Cabecera
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the title block all the width left over, so the close button
                // keeps its size and long titles wrap instead of pushing it out.
                Row(
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .background(Color(0xFFD1FAE5), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            tint = soluGreen,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text("Informe de Trabajo Terminado", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = soluNavy)
                        Text("Añade fotos, vídeos y notas técnicas de fin de obra", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Closing takes the same path as dismissing the sheet, so nothing is saved.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Cancel, "Cerrar", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(26.dp))
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Cabecera del presupuesto
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // When request is null, the title falls back to the last four characters of
                    // the quote id, e.g. an id ending in "12345" shows "Presupuesto #2345". An id
                    // shorter than four characters is shown whole.
                    Text(request?.title ?: "Presupuesto #${quote.id.takeLast(4)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, color = soluNavy)
                    Spacer(modifier = Modifier.height(2.dp))
                    // toInt() drops any fractional part of the amount, so a total of 149.99 shows
                    // as 149€. A missing request shows the generic "Cliente" label.
                    Text(
                        "Cliente: ${request?.clientName ?: "Cliente"} • Importe: ${quote.totalCost.toInt()}€",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The demo shortcut exists only while the demo flag is true.
            if (isDemoModeEnabled) {
                // The lambda is remembered without keys, which works because it only touches the
                // notes state setter and the remembered list. It replaces the notes entirely and
                // adds the sample URL only if it is absent, so pressing it again does not create
                // duplicates.
                val onLoadSample = remember {
                    {
                        notes =
                            "Se ha sustituido la válvula de seguridad y el latiguillo flexible, se purgó el circuito hidráulico y se verificó estanqueidad a 3,5 bar sin fugas."
                        val sample = "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=600"
                        if (!mediaList.contains(sample)) mediaList.add(sample)
                    }
                }
                OutlinedButton(
                    onClick = onLoadSample,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_demo_example_job_completion"),
                    border = BorderStroke(1.dp, soluBlue),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Cargar ejemplo de demostración", color = soluBlue) }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Fotos y vídeos
            val onAddMedia = remember { { uri: String -> if (!mediaList.contains(uri)) mediaList.add(uri) } }
            // Because additions are checked for duplicates, each URI appears at most once, so
            // remove() drops the only copy. The remove callbacks get the URI itself, not a
            // position in the list.
            val onRemoveMedia: (String) -> Unit = remember { { uri: String -> mediaList.remove(uri) } }
            // The picker receives the live state list and reads it and changes it only through the
            // two callbacks. The first sample item has the same URL the demo button adds, and the
            // duplicate check keeps it from appearing twice.
            MediaPickerSection(
                mediaUris = mediaList,
                onAddMedia = onAddMedia,
                onRemoveMedia = onRemoveMedia,
                title = "1. Fotos y Vídeos del Trabajo Terminado",
                subtitle = "Sube evidencias del resultado final, antes y después o pruebas de funcionamiento",
                showSamples = isDemoModeEnabled,
                sampleItems = listOf(
                    "Resultado final (Foto)" to "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=600",
                    "Prueba de presión (Vídeo)" to "https://images.unsplash.com/photo-1581244277943-fe4a9c777189?w=600#video.mp4"
                )
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Resumen técnico de lo realizado
            Text("2. Resumen Técnico del Trabajo Realizado", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = soluNavy)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Detalla piezas sustituidas, reparaciones ejecutadas y recomendaciones para el cliente.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Each keystroke replaces notes with the field's full new text, which in turn drives
            // the field's value.
            val onNotesChange = remember { { it: String -> notes = it } }
            // minLines = 3 together with heightIn(min = 110.dp) keeps the field visibly tall even
            // while it is empty.
            OutlinedTextField(
                value = notes,
                onValueChange = onNotesChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp).testTag("input_completion_notes"),
                placeholder = { Text("Describe el trabajo realizado...") },
                minLines = 3,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(20.dp))

            // The keys rebuild this lambda if the view model, quote, context or dismiss callback
            // changes. notes is read through its state delegate when the button is clicked, so the
            // latest text is sent, and toList() copies the media so later edits cannot change what
            // was submitted.
            val onSave = remember(viewModel, quote, context, onDismiss) {
                {
                    // The sheet stays open until submitJobCompletion invokes this trailing
                    // callback. Only then are the toast shown and onDismiss called.
                    viewModel.submitJobCompletion(quote.id, notes, mediaList.toList()) {
                        Toast.makeText(context, "¡Informe y evidencias del trabajo guardadas con éxito!", Toast.LENGTH_LONG).show()
                        onDismiss()
                    }
                }
            }
            // Nothing is checked before saving, so empty notes or an empty media list are
            // submitted as they are. Repeated taps before the callback fires each call
            // submitJobCompletion.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("btn_save_job_completion"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = soluGreen)
            ) { Text("Guardar informe", fontWeight = FontWeight.Bold) }

            // The trailing spacer leaves room under the save button at the bottom of the scrolled
            // content.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
