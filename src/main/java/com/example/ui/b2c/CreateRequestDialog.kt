/*
 * Shows a modal form for publishing a repair request and hands the entered values to
 * MainViewModel. Category, text and urgency values are copied from the view model into local
 * Compose state once, edited locally, and written back only when the publish button is pressed.
 * After that write-back, submitNewRequest decides whether the sheet closes. Attached media takes a
 * different path: the list is read from the view model's requestMediaUris flow, and every add or
 * remove goes straight to the view model rather than waiting for publishing. The view model's
 * demo-mode flag decides whether an auto-fill button appears and is also passed on to the media
 * picker.
 */
package com.example.ui.b2c

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel
import com.example.ui.MainViewModel
import com.example.ui.components.MediaPickerSection
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

/**
 * Hoja inferior de alta de solicitud: categoría, título, descripción, urgencia,
 * dirección, presupuesto orientativo, código postal y fotos/vídeos adjuntos.
 * En modo demo incluye un botón que rellena un ejemplo cumplimentado.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateRequestBottomSheet(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height resting state, which suits a long scrolling form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each remember block reads its view model field only on first composition, so later changes
    // to that field are not picked up while the sheet stays shown. Edits here reach the view model
    // only through the publish button, so dismissing the sheet leaves the view model's fields as
    // they were.
    var title by remember { mutableStateOf(viewModel.requestTitle) }
    var category by remember { mutableStateOf(viewModel.requestCategory) }
    var description by remember { mutableStateOf(viewModel.requestDescription) }
    var urgency by remember { mutableStateOf(viewModel.requestUrgency) }
    var address by remember { mutableStateOf(viewModel.requestAddress) }
    var postalCode by remember { mutableStateOf(viewModel.requestPostalCode) }
    var budget by remember { mutableStateOf(viewModel.requestBudget) }
    // clientName has no input field in this sheet; it changes only through the demo button and is
    // carried back to the view model on publish.
    var clientName by remember { mutableStateOf(viewModel.requestClientName) }
    // Media and the demo flag are collected as state, so each recomposition uses the view model's
    // current list and flag rather than a copy taken at opening.
    val requestMedia by viewModel.requestMediaUris.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()

    // onDismissRequest fires for swipe-down and outside taps; the close button in the header calls
    // the same callback, so every way out behaves alike.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("create_request_bottom_sheet"),
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // verticalScroll lets the form grow taller than the sheet; the category LazyRow inside
        // scrolls horizontally, so the two scroll directions do not conflict.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Header
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the titles whatever width the close button leaves, so long text
                // wraps instead of squeezing the button.
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    Text("Publicar Solicitud de Reparación", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        "100% Gratuito • Recibe presupuestos directos sin comisiones",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, "Cerrar")
                }
            }
            Spacer(Modifier.height(12.dp))

            // BOTÓN DE ÉXITO INSTANTÁNEO - EJEMPLO CUMPLIMENTADO
            if (isDemoMode) {
                // Overwrites every visible field with one fixed plumbing example, replacing
                // anything typed; the inputs update at once because they read these same state
                // variables.
                OutlinedButton(
                    onClick = {
                        category = ServiceCategory.PLUMBING
                        title = "Fuga continua bajo fregadero de cocina"
                        description = "Sale agua por la junta del sifón cuando se abre el grifo principal. Urge revisión con recambio de junta y teflón."
                        urgency = UrgencyLevel.URGENT_24H
                        address = "Calle Mayor 42, 3ºB, Madrid"
                        postalCode = "28013"
                        budget = "95"
                        if (clientName.isBlank()) {
                            // An existing client name is kept; only a blank one, including a
                            // whitespace-only name, gets the placeholder.
                            clientName = "Cliente Piloto"
                        }
                        // Añadir foto de ejemplo si no tiene
                        if (requestMedia.isEmpty()) {
                            // The empty check means repeated taps add the sample only once, and it
                            // is added through the view model like any other attachment.
                            viewModel.addRequestMedia("https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=600")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_demo_example_create_request"),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, SoluBlue)
                ) {
                    Text("🪄 Ejemplo Cumplimentado Aleatorio", fontWeight = FontWeight.Bold, color = SoluBlue)
                }
                Spacer(Modifier.height(12.dp))
            }

            // Category Selector
            Text("1. Selecciona la especialidad", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            // One chip per ServiceCategory constant, in declaration order. A chip is selected when
            // it equals category, so exactly one is marked, and tapping the marked chip leaves the
            // selection as it is.
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(ServiceCategory.entries) { cat ->
                    FilterChip(
                        selected = category == cat,
                        onClick = { category = cat },
                        label = {
                            Text(
                                text = cat.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false
                            )
                        }
                    )
                }
            }
            Spacer(Modifier.height(14.dp))

            // Brief title
            Text("2. Título de la avería / trabajo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth().testTag("input_req_title"),
                placeholder = { Text("Ej: Sustitución de grifo del baño") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(14.dp))

            // Description
            Text("3. Descripción del problema", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            // Without singleLine the description wraps and grows with its text; heightIn keeps it
            // at least 100 dp tall even when empty.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).testTag("input_req_desc"),
                placeholder = { Text("Explica qué ha ocurrido, mediciones si las tienes, etc.") },
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(14.dp))

            // Urgency level
            Text("4. Nivel de urgencia", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            // FlowRow wraps the urgency chips onto extra lines when they do not fit the width,
            // instead of clipping them.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The when below is used as a value, so it must cover every UrgencyLevel; a new
                // constant will not compile until it gets a color here.
                UrgencyLevel.entries.forEach { level ->
                    val bgColor = when (level) {
                        UrgencyLevel.URGENT_24H -> Color(0xFFDC2626)
                        UrgencyLevel.THIS_WEEK -> Color(0xFFD97706)
                        UrgencyLevel.FLEXIBLE -> SoluBlue
                    }
                    // The per-level color applies only while the chip is selected, with white
                    // label text; unselected chips keep the default chip colors.
                    FilterChip(
                        selected = urgency == level,
                        onClick = { urgency = level },
                        label = {
                            Text(
                                text = level.label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = bgColor,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            Spacer(Modifier.height(14.dp))

            // Row containing Address and Budget
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                // Weights split the width left after the 12 dp gap in a 1.45 to 1 ratio. With 320
                // dp, 308 dp remain, so the address gets about 182 dp and the budget about 126 dp.
                // Bottom alignment keeps both fields level.
                Column(modifier = Modifier.weight(1.45f)) {
                    // Both labels are capped at one line with an ellipsis, so a narrow column
                    // cannot wrap its label and push its field below the other.
                    Text(
                        "5. Dirección / Zona",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        modifier = Modifier.fillMaxWidth().testTag("input_req_address"),
                        placeholder = { Text("Dirección") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Presupuesto (€)",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(6.dp))
                    // The budget is stored as the raw typed string with no filtering, so it can be
                    // empty or hold non-digit text when published.
                    OutlinedTextField(
                        value = budget,
                        onValueChange = { budget = it },
                        modifier = Modifier.fillMaxWidth().testTag("input_req_budget"),
                        placeholder = { Text("Ej: 80") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            Text("Código Postal (Agrupación Hiperlocal)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            // Typing or pasting "28 013-X" stores "28013", and "2801345" is cut to "28013". The
            // Number keyboard is only a hint, so the filter is what actually enforces the limit.
            OutlinedTextField(
                value = postalCode,
                // Only digits, at most 5
                onValueChange = { postalCode = it.filter { char -> char.isDigit() }.take(5) },
                modifier = Modifier.fillMaxWidth().testTag("input_req_postal_code"),
                placeholder = { Text("Ej: 28013") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The picker below receives the view model's live list and forwards adds and removes
            // straight to it; the demo flag and the caption-to-URI presets are passed along for
            // its own use.
            Spacer(Modifier.height(16.dp))

            // Photo & Video Picker
            MediaPickerSection(
                mediaUris = requestMedia,
                onAddMedia = { uri -> viewModel.addRequestMedia(uri) },
                onRemoveMedia = { uri -> viewModel.removeRequestMedia(uri) },
                title = "6. Fotos y Vídeos de la Avería",
                subtitle = "Adjunta fotos o vídeos del problema para que los profesionales evalúen los materiales y presupuesto con precisión",
                showSamples = isDemoMode,
                sampleItems = listOf(
                    "Fuga en tubería / termo" to "https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=600",
                    "Goteo válvula de seguridad" to "https://images.unsplash.com/photo-1585704032915-c3400ca199e7?w=600",
                    "Vídeo demostración fuga" to "https://images.unsplash.com/photo-1504148455328-c376907d081c?w=600#video.mp4"
                )
            )
            // Publishing first copies all eight local values into the view model, so it holds the
            // sheet's current entries when submitNewRequest runs. onDismiss runs only if that call
            // invokes the lambda it is given; otherwise the form keeps its values.
            Spacer(Modifier.height(20.dp))

            // Submit request
            Button(
                onClick = {
                    viewModel.requestTitle = title
                    viewModel.requestCategory = category
                    viewModel.requestDescription = description
                    viewModel.requestUrgency = urgency
                    viewModel.requestAddress = address
                    viewModel.requestPostalCode = postalCode
                    viewModel.requestBudget = budget
                    viewModel.requestClientName = clientName
                    viewModel.submitNewRequest { onDismiss() }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("btn_submit_request"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // The label is kept to a single line with an ellipsis, so a narrow screen shortens
                // the text instead of making the button taller.
                Text(
                    "Publicar mi Solicitud Gratuita",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            // Trailing space keeps the publish button off the sheet's lower edge when the form is
            // scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
