/*
 * Shows a modal form in which a professional answers a client's dispute or escrow hold on a quote.
 * The professional picks an abuse reason, writes defence notes, attaches evidence links or gallery
 * photos and chooses whether to activate the antifraud insurance. All form values live in local
 * Compose state seeded from the QuoteEntity, and the photo picker callback writes into that same
 * state. On submit, blank notes are rejected with a Toast. Otherwise the typed link and the picked
 * photo URIs are merged into one string and passed with the other fields to
 * MainViewModel.submitProAntiFraudDefense, whose callback clears the submitting flag and shows the
 * returned message. The quote's escrowStatus alone decides whether the wording speaks of a held
 * deposit or a registered complaint.
 */
package com.example.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluGreen
import com.example.ui.theme.soluNavy

/**
 * Renders the defence dialog for one quote. onDismiss runs on an outside tap, on the close icon
 * and on the Cerrar button. A submit never calls it, so the dialog stays on screen after the view
 * model answers until one of those actions happens.
 */
@Composable
fun ProAntiFraudDefenseDialog(
    quote: QuoteEntity,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The context is captured once so Toasts can be shown from the photo picker result, from the
    // blank-notes check and from the asynchronous submit callback.
    val context = LocalContext.current
    // collectAsState exposes the flow's current value as Compose state. Toggling demo mode while
    // the dialog is open recomposes it and shows or hides the demo shortcut button.
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    // Only the exact string "HELD_IN_ESCROW" selects hold-mode titles, colours and fallback text.
    // Any other status value selects the dispute wording.
    val isHoldAbuseMode = quote.escrowStatus == "HELD_IN_ESCROW"

    // Reasons a Pro can cite for client abuse
    val abuseCategories = listOf(
        "Retención abusiva tras trabajo terminado",
        "Exige trabajos extra fuera de presupuesto",
        "Bloquea pago para obtener trabajo gratis",
        "Disputa infundada sin fallo técnico"
    )
    // Selection is tracked by the category text rather than by index, and each chip compares
    // against it with string equality. The four labels must stay distinct, or two chips would show
    // as selected at once.
    var selectedAbuseCategory by remember { mutableStateOf(abuseCategories.first()) }

    // remember has no key, so the notes and the evidence link are read from the quote only on the
    // first composition. A later recomposition with a quote holding different saved values does
    // not overwrite what the user has typed.
    var defenseNotes by remember { mutableStateOf(quote.proDefenseNotes ?: "") }
    var evidenceUrl by remember { mutableStateOf(quote.proDefenseEvidenceUrl ?: "") }
    // Holds the URI strings returned by the gallery picker. They exist only while the dialog is
    // composed and reach the view model only when merged into the evidence string on submit.
    var attachedLocalMedia by remember { mutableStateOf(emptyList<String>()) }
    var activateInsurance by remember { mutableStateOf(true) }
    // Disables the submit button and changes its label while a request is outstanding. It is
    // cleared only inside the view model callback.
    var isSubmitting by remember { mutableStateOf(false) }

    // Picked photos are attached once; the first one also fills an empty evidence field
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // A null result means the picker was cancelled, so nothing is attached and no Toast
            // appears.
            val uriStr = uri.toString()
            // Skipping a URI that is already attached keeps the photo counter on the picker button
            // honest when the same image is chosen twice.
            if (!attachedLocalMedia.contains(uriStr)) {
                attachedLocalMedia = attachedLocalMedia + uriStr
            }
            // The link field is filled only when it is blank, so a link the user typed is never
            // replaced. When the first photo does fill it, the same URI is in both places, and
            // distinct() on submit collapses it to one entry.
            if (evidenceUrl.isBlank()) {
                evidenceUrl = uriStr
            }
            Toast.makeText(context, "📸 Prueba gráfica adjuntada a tu defensa.", Toast.LENGTH_SHORT).show()
        }
    }

    // Prefers the held escrow amount and falls back to the quote total when escrow is zero or
    // negative. For example, escrowAmount 0.0 with totalCost 150.0 gives 150.0, while escrowAmount
    // 120.5 gives 120.5, which the texts below show as "120 €".
    val disputedAmount = if (quote.escrowAmount > 0.0) quote.escrowAmount else quote.totalCost

    // Turning off usePlatformDefaultWidth lets the Card below set its own width instead of the
    // platform's fixed dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The card takes 94% of the available width but never more than 520dp, so it stays compact
        // on wide screens.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .widthIn(max = 520.dp)
                .testTag("pro_antifraud_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The scroll modifier comes before padding, so the 18dp inset scrolls with the
            // content. This lets the whole form stay reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp)
            ) {
                // Compact Top Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted inner row absorbs the remaining width, so long titles wrap
                    // instead of pushing the 48dp close button off the card.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Shield,
                            contentDescription = "Seguro Antifraude Profesional",
                            tint = Color(0xFF047857),
                            modifier = Modifier.size(26.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (isHoldAbuseMode) "Defensa por Retención de Dinero" else "Seguro Antifraude Pro",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = soluNavy
                            )
                            // toInt() truncates rather than rounds, so an amount of 99.99 is shown
                            // as "99 €". The same conversion is used in every amount label in this
                            // dialog.
                            Text(
                                text = if (isHoldAbuseMode) "Alegación ante retención abusiva (${disputedAmount.toInt()} €)" else "Protección ante disputa injusta (${disputedAmount.toInt()} €)",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF047857)
                            )
                        }
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar")
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Dispute Reason Display
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = if (isHoldAbuseMode) Color(0xFFFFFBEB) else Color(0xFFFEF2F2),
                    border = BorderStroke(1.dp, if (isHoldAbuseMode) Color(0xFFFCD34D) else Color(0xFFFCA5A5))
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(
                            text = if (isHoldAbuseMode) "Situación actual del depósito en garantía:" else "Reclamación registrada por el cliente:",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = if (isHoldAbuseMode) Color(0xFF92400E) else Color(0xFF991B1B)
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = if (isHoldAbuseMode) {
                                // A stored disputeReason takes priority in both modes. Only when
                                // it is null does the mode-specific fallback sentence appear.
                                quote.disputeReason ?: "Fondos bloqueados en garantía (${disputedAmount.toInt()} €) pendientes de confirmación del cliente. Si ya completaste la reparación y sospechas intento de abuso para no pagar, aporta tus alegaciones y pruebas."
                            } else {
                                quote.disputeReason ?: "Cliente reporta trabajo inacabado o mal realizado"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (isHoldAbuseMode) Color(0xFF78350F) else Color(0xFFB91C1C)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Automatic Evidence Display
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFF0FDF4),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC))
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Filled.VerifiedUser,
                                contentDescription = null,
                                tint = soluGreen,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Pruebas Automáticas Adjuntadas",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF166534)
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        // A blank arrival PIN is replaced by a fixed fallback string. A null
                        // signature hash is replaced by a text label, and a present hash is cut to
                        // its first 10 characters, or fewer if it is shorter.
                        val arrivalPinStr = quote.arrivalPin.ifBlank { "No registrado" }
                        val signatureStr = quote.signatureVerificationHash?.take(10) ?: "Aceptado digitalmente"
                        // Counts every entry in the quote's completion media list, whatever its
                        // type, and shows that number as photos or videos.
                        val photosCount = quote.getCompletionMediaList().size
                        val evidenceLog = "• PIN de seguridad en puerta: $arrivalPinStr\n• Firma cliente: $signatureStr\n• Evidencias de fin de obra: $photosCount fotos/vídeos"

                        Text(
                            text = evidenceLog,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                            color = Color(0xFF15803D)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // DEMO mode shortcut button
                if (isDemoModeEnabled) {
                    // Overwrites the category, notes, link and insurance flag in one tap. The
                    // attached gallery photos are left untouched, so they are still merged into
                    // the evidence on submit.
                    OutlinedButton(
                        onClick = {
                            selectedAbuseCategory = abuseCategories[0]
                            defenseNotes = "Reparación concluida según presupuesto aceptado. Adjunto prueba de estanqueidad, parte firmado por el cliente en puerta con PIN y fotos del resultado final."
                            evidenceUrl = "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=600"
                            activateInsurance = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_demo_example_pro_defense"),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, soluBlue)
                    ) {
                        Icon(Icons.Filled.AutoFixHigh, contentDescription = null, tint = soluBlue, modifier = Modifier.size(14.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Rellenar con Datos de Ejemplo (DEMO)", fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = soluBlue)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                }

                Text(
                    text = "Motivo de tu alegación defensiva:",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = soluNavy
                )
                Spacer(modifier = Modifier.height(4.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The index is used only to build the test tags chip_pro_abuse_reason_0 to
                    // chip_pro_abuse_reason_3. Selection itself goes by the category text.
                    abuseCategories.forEachIndexed { index, cat ->
                        val isCatSel = selectedAbuseCategory == cat
                        FilterChip(
                            selected = isCatSel,
                            onClick = { selectedAbuseCategory = cat },
                            label = { Text(cat, fontSize = 11.sp, fontWeight = if (isCatSel) FontWeight.Bold else FontWeight.Medium) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF047857),
                                selectedLabelColor = Color.White
                            ),
                            modifier = Modifier.testTag("chip_pro_abuse_reason_$index")
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Defense notes and evidence
                Text(
                    text = "Alega y demuestra la correcta finalización del servicio:",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = soluNavy
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Only these notes are checked before submitting; a blank or whitespace-only value
                // blocks the request. Input is not capped in length, and maxLines limits only the
                // visible height.
                OutlinedTextField(
                    value = defenseNotes,
                    onValueChange = { newText -> defenseNotes = newText },
                    label = { Text("Tu defensa y alegaciones técnicas") },
                    placeholder = { Text("Ej: He completado el montaje a satisfacción, adjunto video funcional...") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 96.dp)
                        .testTag("input_pro_defense_notes"),
                    maxLines = 4
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Free text that is trimmed and dropped when blank on submit. The gallery picker
                // may also write a local content URI into this field.
                OutlinedTextField(
                    value = evidenceUrl,
                    onValueChange = { newText -> evidenceUrl = newText },
                    label = { Text("Enlace de video, foto documental o parte...") },
                    placeholder = { Text("https://drive.google.com/pruebas_finalizacion") },
                    modifier = Modifier.fillMaxWidth().testTag("input_pro_defense_evidence"),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(8.dp))
                // ImageOnly restricts the system picker to images. Its result arrives
                // asynchronously in the photoPicker callback defined above, not here.
                OutlinedButton(
                    onClick = {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .testTag("btn_pick_pro_defense_photo"),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Icon(Icons.Filled.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label switches to a running count once at least one photo is attached.
                    // For example, two distinct picks show "(2)".
                    Text(
                        text = if (attachedLocalMedia.isEmpty()) "Adjuntar Foto / Parte de Obra desde Galería" else "Fotos adjuntadas (${attachedLocalMedia.size}) • Añadir otra",
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Antifraud insurance box
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFEFF6FF),
                    border = BorderStroke(1.dp, Color(0xFFBFDBFE))
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Starts checked, so unless the user clears it the submit sends true for
                        // activating the insurance.
                        Checkbox(
                            checked = activateInsurance,
                            onCheckedChange = { isChecked -> activateInsurance = isChecked },
                            colors = CheckboxDefaults.colors(
                                checkedColor = soluNavy
                            ),
                            modifier = Modifier.testTag("checkbox_activate_pro_insurance")
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Activar Seguro Antifraude Profesional (0€ coste)",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = soluNavy
                            )
                            // Quotes the same truncated disputedAmount used in the header, so both
                            // figures always match.
                            Text(
                                text = "Si Dirección verifica que el trabajo está bien hecho ante un posible abuso del cliente, cobrarás el 100% garantizado (${disputedAmount.toInt()} €) y se sancionará al cliente.",
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                                color = Color(0xFF1E40AF)
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Action buttons
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Together with the row's IntrinsicSize.Max height, fillMaxHeight makes both
                    // buttons as tall as the taller one when the submit label wraps onto two
                    // lines.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                    ) {
                        Text("Cerrar", fontSize = 11.5.sp, maxLines = 1, softWrap = false)
                    }

                    // The 1 to 1.4 weight split gives the longer submit label more room than
                    // Cerrar.
                    Button(
                        onClick = {
                            if (defenseNotes.isBlank()) {
                                // Nothing is sent and isSubmitting stays false, so the user can
                                // correct the notes and press again.
                                Toast.makeText(context, "Describe las alegaciones y pruebas de que el trabajo está bien realizado.", Toast.LENGTH_SHORT).show()
                            } else {
                                // Set before calling the view model, so the button is disabled
                                // right away and a second tap cannot start a duplicate request.
                                isSubmitting = true
                                // Puts the trimmed link first, then the picked URIs, removes
                                // repeats and joins them with " | ". For example, link " a " with
                                // photos [a, b] gives "a | b". With no link and no photos the
                                // joined string is empty and becomes null, so the view model gets
                                // null rather than an empty string.
                                val allEvidence = (listOfNotNull(evidenceUrl.trim().takeIf { it.isNotBlank() }) + attachedLocalMedia).distinct().joinToString(" | ").takeIf { it.isNotBlank() }
                                // Arguments are positional, so their order must match the view
                                // model's signature. The callback's first value is ignored, so
                                // success and failure are handled the same way: re-enable the
                                // button and show the message.
                                viewModel.submitProAntiFraudDefense(
                                    quote.id,
                                    defenseNotes,
                                    allEvidence,
                                    activateInsurance,
                                    selectedAbuseCategory
                                ) { _, msg ->
                                    isSubmitting = false
                                    // Whatever message the view model returns is shown as it is,
                                    // in a long Toast.
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        enabled = !isSubmitting,
                        modifier = Modifier
                            .weight(1.4f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .testTag("btn_submit_pro_defense"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp)
                    ) {
                        Icon(Icons.Filled.Shield, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        // The label follows isSubmitting, so it reads "Enviando..." from the tap
                        // until the view model callback runs.
                        Text(
                            text = if (isSubmitting) "Enviando..." else "Enviar Defensa y Proteger Cobro",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
