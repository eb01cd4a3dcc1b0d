/*
 * Renders the emergency SOS dialog. The user picks one of four emergency categories, edits an
 * address, a postal code and notes, sees up to three nearby 24h professionals, and sends the alert
 * through MainViewModel.dispatchEmergencySos. Three view-model flows are collected into Compose
 * state, while the form values and the dispatch result live in remembered local state that lasts
 * as long as the dialog stays composed. The professional list is re-sorted whenever its flow emits
 * or the chosen category changes. A single callback from the view model switches the dialog from
 * the form to a success view, and every way out ends in onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.local.ProfessionalEntity
import com.example.data.model.ServiceCategory
import com.example.ui.CategoryMatchComparator
import com.example.ui.DistanceThenComparator
import com.example.ui.MainViewModel
import com.example.ui.theme.soluBlue

/**
 * FlowRow in the header needs this opt-in. viewModel supplies the flows and the dispatch call.
 * onDismiss runs from the close icon, from the success view's button and from the dialog's own
 * dismiss request. The function never hides itself, so the caller must stop composing it inside
 * onDismiss.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EmergencySosDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Each collectAsState call subscribes to a view-model flow and recomposes the dialog on every
    // new value. nearest24hPros feeds the sorted list, userLocation seeds the address and postal
    // code fields, and isDemoModeEnabled decides whether the sample-fill button is shown.
    val nearest24hPros by viewModel.nearestActive24hPros.collectAsState()
    val userLocation by viewModel.userLocation.collectAsState()
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    val context = LocalContext.current
    
    // Each Triple holds the bold label, the short hint shown under it, and the ServiceCategory
    // passed to the view model. The label is also the selection identity and the LazyColumn key,
    // so labels must stay unique. Because it is remembered without keys, the list is built once
    // per dialog lifetime. Index 0 is the default choice and is also the choice the demo button
    // restores.
    val emergencyCategories = remember { listOf(
        Triple("Fontanería / Fuga de Agua", "Inundaciones, rotura de tuberías o bajantes.", ServiceCategory.PLUMBING),
        Triple("Electricidad / Corte Total", "Cortocircuito, cuadro quemado o apagón.", ServiceCategory.ELECTRICITY),
        Triple("Cerrajería Urgente", "Llaves olvidadas dentro, cerradura bloqueada.", ServiceCategory.LOCKSMITH),
        Triple("Gas & Climatización", "Olor a gas, caldera sin agua caliente.", ServiceCategory.CLIMATE)
    ) }

    // The label and its category are two separate states, and every selection path (row click,
    // radio click, demo button) writes both together, so they always name the same Triple. Writing
    // only one would send a mismatched type and category to dispatchEmergencySos.
    var selectedEmergencyType by remember { mutableStateOf(emergencyCategories[0].first) }
    var selectedCategory by remember { mutableStateOf(emergencyCategories[0].third) }
    
    // This state is keyed on the neighbourhood name, so a new name from the location flow rebuilds
    // the text and drops anything the user typed. The text is the name, or "Ubicación actual" when
    // the name is blank, plus " (CP …)" when a postal code exists. For example, a blank name with
    // postal code 12345 gives "Ubicación actual (CP 12345)". A change to the postal code alone
    // does not rebuild this text.
    var emergencyAddress by remember(userLocation.neighborhoodName) { 
        mutableStateOf(userLocation.neighborhoodName.ifBlank { "Ubicación actual" } +
            if (userLocation.postalCode.isNotBlank()) " (CP ${userLocation.postalCode})" else "")
    }
    // This state is keyed separately on the postal code, so a new code from the location flow
    // overwrites the CP field even when the address text is kept.
    var emergencyPostalCode by remember(userLocation.postalCode) { mutableStateOf(userLocation.postalCode) }
    var emergencyNotes by remember { mutableStateOf("") }
    
    // isDispatched chooses between the form and the success view. Only the dispatch callback
    // writes these three states, and nothing here sets isDispatched back to false. Once the alert
    // is sent, the success view stays until the dialog leaves composition, and a freshly composed
    // dialog starts with the form again.
    var isDispatched by remember { mutableStateOf(false) }
    var notifiedCount by remember { mutableStateOf(0) }
    var notifiedLeadPro by remember { mutableStateOf<String?>(null) }

    // Ordenar pros de 24h: primero los de la categoría elegida, luego por distancia
    val matchingEmergencyPros = remember(nearest24hPros, selectedCategory) {
        // A category match maps to 0 and any other category to 1, so matches sort first, and
        // distanceKm orders each group. Example with PLUMBING chosen: A (plumbing, 3.0 km), B
        // (electricity, 0.5 km) and C (plumbing, 1.2 km) sort as C, A, B. The sort is stable, so
        // equal distances keep the flow's order. The remember keys recompute the list only when
        // the source list or the category changes.
        nearest24hPros.sortedWith(DistanceThenComparator(CategoryMatchComparator<ProfessionalEntity>(selectedCategory)))
    }

    // usePlatformDefaultWidth = false removes the platform's width limit, so the Surface below
    // sets the dialog's size itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The Surface takes 96% of the window width, capped at 560 dp, and 92% of its height. clip
        // rounds the corners of everything drawn inside, including the scrolling list.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .widthIn(max = 560.dp)
                .fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .testTag("dialog_emergency_sos"),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header row sits above both modes, so the close button can be reached from
                // the form and from the success view.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives this group whatever width the fixed 48 dp close button
                    // leaves, so long titles wrap instead of pushing the button off the row.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFFFEF2F2))
                                .border(
                                width = 1.5.dp,
                                color = Color(0xFFEF4444),
                                shape = RoundedCornerShape(14.dp)
                            ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = Color(0xFFDC2626)
                            )
                        }
                        
                        Spacer(modifier = Modifier.width(12.dp))
                        
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            // FlowRow lets header items wrap onto a new line on narrow widths.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    text = "SOS Urgencias 24h",
                                    color = Color(0xFFDC2626),
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                            Text(
                                text = "Alerta prioritaria a técnicos activos más cercanos (excluye fin de jornada)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    
                    // The close button only calls onDismiss. Nothing is sent and the form state is
                    // left as it is.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("btn_close_emergency_sos")
                    ) {
                        Text("X")
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Success state after dispatching emergency alert
                if (isDispatched) {
                    // fillMaxSize fills the space left under the header, and the centred
                    // arrangement places the confirmation block in the middle of that space.
                    Column(
                        modifier = Modifier
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFDCFCE7)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp),
                                tint = Color(0xFF16A34A)
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "¡Alerta SOS Transmitida con Éxito!",
                            color = Color(0xFF14532D),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The detailed message needs both a positive count and a non-blank lead
                        // name; otherwise the generic text is used. A count of 2 with a null lead,
                        // or a count of 0 with any name, falls back to the generic wording.
                        // selectedEmergencyType still holds the label chosen at send time, because
                        // the form that could change it is no longer shown.
                        val message = if (notifiedCount > 0 && !notifiedLeadPro.isNullOrBlank()) {
                            "Hemos notificado inmediatamente a $notifiedCount técnico(s) de guardia activos en tu área más cercana para $selectedEmergencyType (principal: $notifiedLeadPro)."
                        } else {
                            "Tu incidencia urgente de $selectedEmergencyType se ha publicado en máxima prioridad 24h en tu zona."
                        }
                        Text(
                            text = message,
                            color = Color(0xFF475569),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 24.dp)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The ETA sentence is fixed text and does not depend on the count, the
                        // professionals or their distances.
                        Text(
                            text = "Tiempo estimado de respuesta (ETA): ~15-25 minutos.",
                            color = Color(0xFF0284C7),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Closing from the success view goes through the same onDismiss as the
                        // header button.
                        Button(
                            onClick = onDismiss,
                            modifier = Modifier.heightIn(46.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F172A))
                        ) {
                            Text("Cerrar")
                        }
                    }
                } else {
                    // Emergency form: type, location, details and nearest pros
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The sample-fill item is emitted only while demo mode is on. Its onClick
                        // overwrites every form field with fixed values and selects the first
                        // category through both selection states, so the label and category stay
                        // in step.
                        if (isDemoModeEnabled) {
                            item {
                                OutlinedButton(
                                    onClick = {
                                        selectedEmergencyType = emergencyCategories[0].first
                                        selectedCategory = emergencyCategories[0].third
                                        emergencyAddress = "Calle Ejemplo 12, 3º B, Ciudad Ejemplo"
                                        emergencyPostalCode = "28009"
                                        emergencyNotes = "Reventón en llave de paso bajo fregadero con salida continua de agua."
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(48.dp)
                                        .testTag("btn_demo_example_emergency_sos"),
                                    shape = RoundedCornerShape(10.dp),
                                    border = BorderStroke(1.dp, soluBlue)
                                ) {
                                    Text("Ejemplo de emergencia")
                                }
                            }
                        }

                        item {
                            Text(
                                text = "1. Tipo de emergencia:",
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                            )
                        }

                        // There is one row per category, keyed by its label. The whole row and the
                        // radio button run the same two assignments, so a tap anywhere on the row
                        // selects it. The border, background and the radio's selected flag all
                        // come from the same label comparison. clip comes before clickable so the
                        // press feedback stays inside the rounded shape.
                        items(emergencyCategories, key = { it.first }) { cat ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        selectedEmergencyType = cat.first
                                        selectedCategory = cat.third
                                    }
                                    .border(
                                        width = 1.dp,
                                        color = if (selectedEmergencyType == cat.first) Color(0xFFFF3B30) else Color.Gray.copy(0.2f),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .background(if (selectedEmergencyType == cat.first) Color(0xFFFFF5F5) else Color.Transparent)
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = selectedEmergencyType == cat.first,
                                    onClick = {
                                        selectedEmergencyType = cat.first
                                        selectedCategory = cat.third
                                    },
                                    colors = RadioButtonDefaults.colors(selectedColor = Color(0xFFFF3B30))
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Column {
                                    Text(text = cat.first, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
                                    Text(
                                        text = cat.second, 
                                        style = MaterialTheme.typography.labelSmall, 
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }

                        // Location field with Postal Code
                        item {
                            Text(
                                text = "2. Ubicación y detalle de la urgencia:",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The address is free text with no checks here, so whatever it
                                // holds, including the seeded default, is passed to dispatch
                                // unchanged.
                                OutlinedTextField(
                                    value = emergencyAddress,
                                    onValueChange = { emergencyAddress = it },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("input_sos_address"),
                                    label = { Text("Dirección") },
                                    singleLine = true,
                                    shape = RoundedCornerShape(10.dp)
                                )
                                // The filter keeps only digits and take(5) caps the length, so
                                // pasting "12a34-567" leaves "12345". The number keyboard is only
                                // a hint; this filter is what enforces the rule. An empty field
                                // stays empty and is passed on as an empty string.
                                OutlinedTextField(
                                    value = emergencyPostalCode,
                                    onValueChange = { emergencyPostalCode = it.filter { c -> c.isDigit() }.take(5) },
                                    modifier = Modifier
                                        .width(96.dp)
                                        .testTag("input_sos_postal_code"),
                                    label = { Text("CP") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                    shape = RoundedCornerShape(10.dp)
                                )
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Notes have no length limit. minLines = 2 only sets the field's
                            // starting height.
                            OutlinedTextField(
                                value = emergencyNotes,
                                onValueChange = { emergencyNotes = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("input_sos_notes"),
                                label = { Text("Detalles") },
                                placeholder = { Text("Describe brevemente la urgencia") },
                                minLines = 2,
                                shape = RoundedCornerShape(10.dp)
                            )
                        }
            
                        // Nearby 24h pros listing
                        item {
                            Spacer(modifier = Modifier.height(4.dp))
                            // The count in this heading is the full size of the sorted list, while
                            // only the first three entries are listed below, so the heading can
                            // show a larger number than there are rows.
                            Text(
                                text = "3. Técnicos de guardia activos más cercanos (${matchingEmergencyPros.size}):",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                            )
                            Text(
                                text = "Solo aparecen profesionales con perfil y alertas 24h activas (sin fin de jornada).",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
            
                        // When the list is empty, a single text item replaces the rows. The send
                        // button stays available either way, and the success message then depends
                        // on what the view model reports back.
                        if (matchingEmergencyPros.isEmpty()) {
                            item {
                                Text("No hay técnicos disponibles ahora mismo.")
                            }
                        } else {
                            // Only the top three after sorting are shown, keyed by id. Ids must be
                            // unique within the list, because LazyColumn rejects duplicate keys.
                            // The click handler is empty, so tapping a card does nothing in this
                            // dialog.
                            items(matchingEmergencyPros.take(3), key = { it.id }) { pro ->
                                ProfessionalProfileListItem(
                                    professional = pro,
                                    onProfessionalClick = {},
                                    isCompact = true
                                )
                            }
                        }
                    }
                    // The LazyColumn above is weighted to take the height left between the header
                    // and this spacer. That keeps the send button pinned at the bottom instead of
                    // being pushed off by a long list.
                    Spacer(modifier = Modifier.height(14.dp))
                    // dispatchEmergencySos receives the current form values exactly as they stand,
                    // plus a callback that takes the number of notified professionals and the
                    // lead's name. The callback stores both before setting isDispatched, so they
                    // are already set when the success view first composes.
                    Button(
                        onClick = {
                            viewModel.dispatchEmergencySos(
                                selectedEmergencyType,
                                selectedCategory,
                                emergencyAddress,
                                emergencyPostalCode,
                                emergencyNotes
                            ) { count, leadPro ->
                                notifiedCount = count
                                // notifiedLeadPro may be null, and the success message treats null
                                // and blank alike.
                                notifiedLeadPro = leadPro
                                isDispatched = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(52.dp)
                            .testTag("btn_trigger_emergency_sos"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFDC2626),
                            contentColor = Color.White
                        )
                    ) {
                        Text("Enviar alerta SOS")
                    }
                }
            }
        }
    }
}
