/*
 * Builds a full-width privacy dialog where the user toggles three consents, exports their data,
 * asks for anonymization and opens legal documents. Every value shown comes from MainViewModel
 * flows collected as Compose state. The switches write back into those same flows, so the view
 * model stays the only source of truth and the switches redraw from it. A local activeLegalDoc
 * value chooses which LegalDocumentDialog to show, and null means none. Closing always goes
 * through the caller's onDismiss, because the dialog never hides itself.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.MainViewModel

/**
 * The caller owns visibility. It must keep this composable in composition while the dialog should
 * show, and remove it when onDismiss fires. onDismiss is wired to outside taps and back presses
 * (through onDismissRequest), to the header close icon and to the bottom button, so all four close
 * paths behave the same.
 */
@androidx.compose.runtime.Composable
fun DataPrivacyDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Read during composition so the click lambdas below capture a Context for Toast. Composition
    // locals cannot be read inside those non-composable callbacks.
    val context = LocalContext.current
    // Captured here for the same reason as the context. The export handler needs it outside
    // composition.
    val clipboardManager = LocalClipboardManager.current
    
    // Each collectAsState subscribes while the dialog is composed, and every new flow value
    // recomposes the switch that reads it. Toggling a switch therefore redraws through the flow,
    // not through local state.
    val consentGps by viewModel.consentGpsRadar.collectAsState()
    val consentContact by viewModel.consentContactSharing.collectAsState()
    val consentMarketing by viewModel.consentDirectMarketing.collectAsState()
    val account by viewModel.currentAccount.collectAsState()
    // Feeds both the DPO line in the encryption card and LegalDocumentDialog, so a new config
    // value updates both without reopening the dialog.
    val legalConfig by viewModel.legalCompanyConfig.collectAsState()
    
    // Plain remember, not rememberSaveable, so the open document is lost on a configuration change
    // or when this dialog leaves composition. null means no legal document is open, and the legal
    // buttons set it to one of the two enum values.
    var activeLegalDoc by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<LegalDocumentType?>(null) }
    
    // The non-null assertion is needed because a delegated var cannot be smart-cast after the null
    // check. The close callback sets the value back to null, which removes the nested dialog on
    // the next recomposition while this privacy dialog stays open.
    if (activeLegalDoc != null) {
        LegalDocumentDialog(
            activeLegalDoc!!,
            legalConfig,
            { activeLegalDoc = null }
        )
    }

    // usePlatformDefaultWidth = false drops the platform's default dialog width. The Surface's own
    // width rules below then decide the size.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Width is 95% of the window, capped at 540dp. For example, a 400dp-wide phone gives
        // 380dp, while an 800dp tablet would give 760dp and is capped to 540dp. Vertical padding
        // comes before clip, so the 16dp gap sits outside the rounded corners.
        androidx.compose.material3.Surface(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth(0.95f)
                .widthIn(max = 540.dp)
                .padding(vertical = 16.dp)
                .clip(RoundedCornerShape(24.dp)),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // verticalScroll comes before padding, so the 20dp padding scrolls with the content
            // instead of staying fixed at the edges. On short screens the whole body, including
            // the close button at the end, can still be reached.
            Column(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .verticalScroll(androidx.compose.foundation.rememberScrollState())
                    .padding(20.dp)
            ) {
                // Header
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the icon and titles all the space the 48dp close button
                    // leaves over. Long titles then wrap instead of pushing the button off the
                    // row.
                    Row(
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = androidx.compose.ui.Modifier
                                .size(42.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.PrivacyTip,
                                contentDescription = "Privacidad",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        // The second weight lets both title texts wrap within whatever width
                        // remains after the 42dp icon box and the 10dp spacing.
                        Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                            Text(
                                text = "Protección de Datos & RGPD",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = "Reglamento (UE) 2016/679 & LOPDGDD",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // The 48dp size keeps the icon at a full touch-target size. The test tag lets
                    // UI tests find this close path apart from the bottom button.
                    IconButton(
                        onClick = onDismiss,
                        modifier = androidx.compose.ui.Modifier
                            .size(48.dp)
                            .testTag("close_privacy_dialog")
                    ) {
                        Icon(imageVector = androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Cerrar")
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

                // RGPD Notice Banner
                Card(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                    )
                ) {
                    Column(modifier = androidx.compose.ui.Modifier.padding(16.dp)) {
                        Text(
                            text = "🛡️ Gestión de Consentimientos Dinámica",
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                        Text(
                            text = "En cumplimiento con el Reglamento General de Protección de Datos (RGPD), solicitamos consentimiento expreso, informado e inequívoco para tratar tu ubicación exacta y realizar perfilados del tráfico de servicios de seguridad.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

                // Switch Toggles Sections
                Text(
                    text = "Gestión de Consentimientos y Permisos",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                
                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                Card(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                    )
                ) {
                    // The three consent rows share one layout: a weighted text column on the left
                    // and a Switch on the right, split by dividers. New consents should copy this
                    // pattern and get their own test tag.
                    Column(modifier = androidx.compose.ui.Modifier.padding(14.dp)) {
                        // Toggle 1: GPS / Geo proximity
                        Row(
                            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) plus end padding keeps the Switch at its natural width
                            // and stops the description text from running under it.
                            Column(modifier = androidx.compose.ui.Modifier.weight(1f).padding(end = 8.dp)) {
                                Text("Radar de proximidad GPS", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = "Calcula la distancia a profesionales cercanos en tiempo real.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // checked reads the collected flow value, and onCheckedChange writes
                            // the new value straight into the view model's flow. Whatever value
                            // the flow ends up holding is what the switch shows on the next
                            // recomposition.
                            Switch(
                                checked = consentGps,
                                onCheckedChange = { viewModel.consentGpsRadar.value = it },
                                modifier = androidx.compose.ui.Modifier.testTag("switch_consent_gps")
                            )
                        }

                        HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(vertical = 10.dp))

                        // Toggle 2: Contact Sharing directly
                        Row(
                            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = androidx.compose.ui.Modifier.weight(1f).padding(end = 8.dp)) {
                                Text("Contacto técnico directo", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = "Permite a profesionales autorizados contactarte sobre encargos activos.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Same write-through pattern as the GPS switch, targeting the
                            // contact-sharing consent flow.
                            Switch(
                                checked = consentContact,
                                onCheckedChange = { viewModel.consentContactSharing.value = it },
                                modifier = androidx.compose.ui.Modifier.testTag("switch_consent_contact")
                            )
                        }

                        HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(vertical = 10.dp))

                        // Toggle 3: Marketing
                        Row(
                            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = androidx.compose.ui.Modifier.weight(1f).padding(end = 8.dp)) {
                                Text("Novedades y promociones", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = "Comunicaciones comerciales y recordatorios de mantenimiento preventivo.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Same write-through pattern, targeting the direct-marketing consent
                            // flow.
                            Switch(
                                checked = consentMarketing,
                                onCheckedChange = { viewModel.consentDirectMarketing.value = it },
                                modifier = androidx.compose.ui.Modifier.testTag("switch_consent_marketing")
                            )
                        }
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

                // GDPR Compliance Section
                Text(
                    text = "Tus Derechos de Privacidad",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                Text(
                    text = "Tienes derecho a acceder, rectificar, cancelar, solicitar portabilidad o suprimir tus datos en cualquier momento.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                
                // The next row uses IntrinsicSize.Max together with fillMaxHeight on each button,
                // so both buttons take the height of the taller one. heightIn then holds that
                // height at 46dp or more.
                Spacer(modifier = androidx.compose.ui.Modifier.height(10.dp))

                // Compliance buttons
                Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Export JSON
                    OutlinedButton(
                        onClick = {
                            val dataJson = viewModel.exportUserGdprData()
                            clipboardManager.setText(AnnotatedString(dataJson))
                            Toast.makeText(context, "Tus datos personales se han copiado al portapapeles en un archivo portátil.", Toast.LENGTH_LONG).show()
                        },
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 46.dp)
                            .testTag("btn_gdpr_export"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        // On click, this button takes the string from exportUserGdprData in a
                        // direct call and puts it on the clipboard as an AnnotatedString. A long
                        // toast then confirms the copy. No file is written: the clipboard is the
                        // only destination.
                        Text("Exportar mis datos", fontSize = 11.sp, maxLines = 1)
                    }

                    // Right to be Forgotten / Delete
                    OutlinedButton(
                        onClick = {
                            viewModel.requestAccountAnonymization { success, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        },
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 46.dp)
                            .testTag("btn_gdpr_delete"),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        // On click, this button hands requestAccountAnonymization a callback and
                        // toasts whatever message that callback passes, for either outcome.
                        // Nothing here closes the dialog or changes local state afterwards.
                        // maxLines = 1 at 11sp clips the label if a translation makes it longer.
                        Text("Eliminar (Portal Asociado)", fontSize = 11.sp, maxLines = 1)
                    }
                }
                
                Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

                // Encryption security highlights
                Card(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                    )
                ) {
                    // This card shows fixed text plus one line taken from legalConfig. It has no
                    // actions and does not read or change any consent state.
                    Column(modifier = androidx.compose.ui.Modifier.padding(12.dp)) {
                        Row(
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Lock, 
                                contentDescription = null, 
                                modifier = androidx.compose.ui.Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Text(
                                text = "Garantías Técnicas de Cifrado",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                        Text(
                            text = "• Almacenamiento protegido: datos guardados de forma cifrada en el dispositivo.",
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "• Conexión segura: comunicaciones protegidas mediante cifrado privado.",
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Interpolated from the collected legal config, so a new config value
                        // updates this line on the next recomposition.
                        Text(
                            text = "• Delegado de Protección de Datos: ${legalConfig.dpoEmail}",
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Each button in the next row only sets activeLegalDoc. That change recomposes
                // this function, and the check near the top then composes LegalDocumentDialog with
                // the chosen type and the current legalConfig.
                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                // Reference Legal click links
                Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { activeLegalDoc = LegalDocumentType.PRIVACY_POLICY },
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 46.dp)
                            .testTag("btn_open_privacy_policy"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        // Opens the privacy policy variant of the legal document dialog.
                        Text("Privacidad", fontSize = 12.sp, maxLines = 1)
                    }
                    OutlinedButton(
                        onClick = { activeLegalDoc = LegalDocumentType.TERMS_OF_USE },
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 46.dp)
                            .testTag("btn_open_terms_of_use"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        // Opens the terms of use variant. Its equal weight with the privacy button
                        // keeps the two buttons the same width.
                        Text("Términos", fontSize = 12.sp, maxLines = 1)
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(14.dp))

                // Bottom Close button
                Button(
                    onClick = onDismiss,
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .testTag("btn_close_privacy_modal")
                ) {
                    // This bottom button calls the same onDismiss as the header icon. It has its
                    // own test tag so tests can tell the two close controls apart.
                    Text("Cerrar Modal", fontSize = 13.sp, maxLines = 1)
                }
            }
        }
    }
}
