/*
 * Shows a dialog that turns one of three link sources into a QR code and offers several ways to
 * share it. The selected target picks the raw text: the editable web URL, the fixed Play Store URL
 * from the config, or a separate custom URL. That text is normalized and validated, and the valid
 * form is encoded into a matrix. Both steps are remembered on their input, so recompositions that
 * don't change the text don't redo them. Whether a valid URL and a matrix exist decides the error
 * text, whether the preview or the placeholder appears, and which buttons are enabled. Saving goes
 * to the caller's onSaveOfficialWebUrl, while sharing, copying and ZIP packaging go to
 * AppShareManager, PlatformActionHelper and shareInstallerZip.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalMall
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy
import com.example.util.AppShareConfig
import com.example.util.AppShareManager
import com.example.util.PlatformActionHelper
import com.example.util.QrCodeGenerator
import com.example.util.QrMatrix
import com.example.util.QrShareTarget

import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Estilos del diálogo QR de descarga.
 */
private val QrDialogCardShape = RoundedCornerShape(22.dp)
/**
 * The panel shape is used only by the QR panel, and QrActionRadius only by the main image-share
 * button; QrInputRadius is shared by the secondary buttons and the notice panel.
 */
private val QrPanelShape = RoundedCornerShape(18.dp)
private val QrActionRadius = RoundedCornerShape(12.dp)
private val QrInputRadius = RoundedCornerShape(10.dp)
/**
 * Applied after verticalScroll in the column below, so this padding sits inside the scrolling
 * content and scrolls with it.
 */
private val QrDialogPadding = 18.dp
/**
 * Vertical gap placed between every top-level section of the dialog column, from the header down
 * to the ZIP button.
 */
private val BrandSectionSpacing = 12.dp

// --- Diálogo principal ---

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShareAppQrDialog(
    initialConfig: AppShareConfig,
    initialTarget: QrShareTarget = initialConfig.preferredTarget,
    isDemoModeEnabled: Boolean = false,
    onSaveOfficialWebUrl: (url: String, target: QrShareTarget, onComplete: (Boolean, String) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // Captured once during composition and reused inside click lambdas for toasts, clipboard,
    // sharing and the ZIP job, because those lambdas run outside composition, where LocalContext
    // cannot be read.
    val ctx = LocalContext.current
    // This scope belongs to the dialog's composition, so any job launched from it is cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on initialTarget: a different initial target from the caller resets the selection,
    // while chip taps survive ordinary recompositions.
    var selectedTarget by remember(initialTarget) { mutableStateOf(initialTarget) }
    // Keyed on the config's web URL. If the caller supplies a config with a different
    // webDownloadUrl, the field restarts from that value and any unsaved edits are dropped.
    var webUrlInput by remember(initialConfig.webDownloadUrl) {
        mutableStateOf(initialConfig.webDownloadUrl)
    }
    // Not keyed, so it is seeded from the web URL only on first composition and afterwards keeps
    // the user's text even if the config changes.
    var customUrlInput by remember { mutableStateOf(initialConfig.webDownloadUrl) }

    // No state holds the Play Store link, so nothing in the dialog can edit it; it always mirrors
    // the config.
    val playStoreUrl = initialConfig.playStoreUrl
    // Each target keeps its own independent text, and this picks the one that the field shows and
    // the QR encodes. For example, text typed under CUSTOM is untouched when the user switches to
    // the web chip and back.
    val rawActiveUrl = when (selectedTarget) {
        QrShareTarget.WEB_DOWNLOAD -> webUrlInput
        QrShareTarget.GOOGLE_PLAY -> playStoreUrl
        QrShareTarget.CUSTOM -> customUrlInput
    }

    // Recomputed only when the raw text changes. A null result is treated as invalid everywhere
    // below. A non-null result is the normalized string, which may differ from what was typed, and
    // it is what gets encoded, displayed, copied and shared.
    val validatedUrl = remember(rawActiveUrl) {
        AppShareManager.normalizeAndValidateUrl(rawActiveUrl)
    }

    // Null when the URL is invalid or when encode throws. runCatching turns any encoding failure
    // into the same placeholder state as an invalid URL instead of letting the exception escape
    // composition.
    val qrMatrix = remember(validatedUrl) {
        validatedUrl?.let { url ->
            runCatching { QrCodeGenerator.encode(url) }.getOrNull()
        }
    }

    // With the platform default width turned off, the card below sets its own width: 95% of the
    // available width, capped at 560dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The testTag strings on this card and on the controls below are the names UI tests look
        // up, so renaming one breaks any test that searches for it.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .widthIn(max = 560.dp)
                .testTag("share_app_qr_dialog"),
            shape = QrDialogCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The whole content scrolls vertically, so every section stays reachable on short
            // screens or when the keyboard takes space.
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(QrDialogPadding),
                verticalArrangement = Arrangement.spacedBy(BrandSectionSpacing)
            ) {
                // Cabecera con marca
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weight gives the brand block all width left over after the close button,
                    // so a long title wraps instead of pushing the button out of the row.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A fixed 44dp rounded tile holding the white QR icon, tinted with the
                        // brand navy.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(SoluNavy),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.QrCode2,
                                contentDescription = "Generador QR NOVACASA",
                                modifier = Modifier.size(26.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // Also weighted, so the title and subtitle wrap within the width left
                        // after the 44dp tile and the 12dp spacer.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(
                                "Compartir NOVACASA por QR",
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            Text(
                                "Enlaza tu web de descarga mientras llega a Google Play",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Kept at 48dp so the close target stays at the common minimum touch size; it
                    // calls the same onDismiss as tapping outside the dialog.
                    IconButton(
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("btn_close_qr_dialog"),
                        onClick = onDismiss
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Cerrar ventana QR",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Selector: web / Google Play / URL libre
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each chip only writes selectedTarget. The field, validation, QR, badge and
                    // visible buttons all follow from that single state on the next recomposition.
                    FilterChip(
                        selected = selectedTarget == QrShareTarget.WEB_DOWNLOAD,
                        onClick = { selectedTarget = QrShareTarget.WEB_DOWNLOAD },
                        label = {
                            Text(
                                "Web + Play",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                )
                            )
                        },
                        modifier = Modifier.testTag("chip_qr_target_web"),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = SoluNavy,
                            selectedLabelColor = Color.White,
                            selectedLeadingIconColor = Color.White
                        ),
                        leadingIcon = {
                            Icon(
                                Icons.Filled.DownloadForOffline,
                                contentDescription = "Página web de descarga oficial",
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    )
                    // Selecting Play shows the config's fixed Play Store URL in a read-only field
                    // and hides the save button.
                    FilterChip(
                        selected = selectedTarget == QrShareTarget.GOOGLE_PLAY,
                        onClick = { selectedTarget = QrShareTarget.GOOGLE_PLAY },
                        label = {
                            Text(
                                "Google Play",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                )
                            )
                        },
                        modifier = Modifier.testTag("chip_qr_target_play"),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = SoluGreen,
                            selectedLabelColor = Color.White,
                            selectedLeadingIconColor = Color.White
                        ),
                        leadingIcon = {
                            Icon(
                                Icons.Filled.LocalMall,
                                contentDescription = "Enlace de Google Play",
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    )
                    // This target edits customUrlInput, which is separate from the web text, so
                    // nothing typed here is ever offered for saving.
                    FilterChip(
                        selected = selectedTarget == QrShareTarget.CUSTOM,
                        onClick = { selectedTarget = QrShareTarget.CUSTOM },
                        label = {
                            Text(
                                "URL libre",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                )
                            )
                        },
                        modifier = Modifier.testTag("chip_qr_target_custom"),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = SoluBlue,
                            selectedLabelColor = Color.White,
                            selectedLeadingIconColor = Color.White
                        ),
                        leadingIcon = {
                            Icon(
                                Icons.Filled.Link,
                                contentDescription = "Generar QR desde otro enlace",
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    )
                }

                // Enlace modo demo para pruebas locales del generador QR
                if (isDemoModeEnabled) {
                    // Present only when the caller enables demo mode. It writes an example URL
                    // into whichever editable input is active, which then flows through validation
                    // and encoding like typed text.
                    OutlinedButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_demo_example_qr_url"),
                        shape = QrInputRadius,
                        border = BorderStroke(1.dp, SoluBlue),
                        onClick = {
                            if (selectedTarget == QrShareTarget.GOOGLE_PLAY) {
                                // The Play URL cannot be overwritten, so the button first moves
                                // the selection to the web target; the else branch below then
                                // writes the example there.
                                selectedTarget = QrShareTarget.WEB_DOWNLOAD
                            }
                            val demoUrl = "https://www.novacasa.example/"
                            if (selectedTarget == QrShareTarget.CUSTOM) {
                                // With CUSTOM selected, only the custom input changes and the web
                                // input keeps its text.
                                customUrlInput = demoUrl
                            } else {
                                // Reached for WEB_DOWNLOAD, including the case that was switched
                                // over from Google Play just above.
                                webUrlInput = demoUrl
                            }
                        }
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "Modo demostración activo", modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Usar URL de ejemplo: https://www.novacasa.example/")
                    }
                }

                // Campo URL
                OutlinedTextField(
                    value = rawActiveUrl,
                    onValueChange = { newVal ->
                        when (selectedTarget) {
                            // Edits go to the state that backs the current target. rawActiveUrl
                            // reads that same state, so the field, validation and QR all update
                            // together on the next recomposition.
                            QrShareTarget.WEB_DOWNLOAD -> webUrlInput = newVal
                            // Any edit event is dropped here, and together with readOnly below
                            // this keeps the Play URL from ever changing through the field.
                            QrShareTarget.GOOGLE_PLAY -> { /* Play Store es fijo */ }
                            QrShareTarget.CUSTOM -> customUrlInput = newVal
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("input_qr_target_url"),
                    readOnly = selectedTarget == QrShareTarget.GOOGLE_PLAY,
                    label = {
                        Text(
                            when (selectedTarget) {
                                // Label text per target. The when must cover every QrShareTarget
                                // entry, so adding a target needs new branches here and in every
                                // other when over selectedTarget.
                                QrShareTarget.WEB_DOWNLOAD -> "URL de tu página web de descarga"
                                QrShareTarget.GOOGLE_PLAY -> "Enlace oficial en Google Play (automático)"
                                QrShareTarget.CUSTOM -> "Pega aquí cualquier URL para generar QR"
                            }
                        )
                    },
                    placeholder = { Text("https://www.novacasa.example/") },
                    singleLine = true,
                    supportingText = {
                        if (validatedUrl == null) {
                            // Shown exactly when isError below is true, since both test
                            // validatedUrl == null, so the error color and message never disagree.
                            Text(
                                "Introduce un enlace web válido (ej. https://www.novacasa.example/)",
                                color = MaterialTheme.colorScheme.error
                            )
                        } else {
                            // With a valid URL the hint depends only on the target: Play gets the
                            // publication note, and the two editable targets get the live-update
                            // note.
                            when (selectedTarget) {
                                QrShareTarget.GOOGLE_PLAY ->
                                    Text("Listo para usar cuando la app esté publicada en Google Play.")
                                else ->
                                    Text("El código QR se actualiza en tiempo real al editar el enlace.")
                            }
                        }
                    },
                    isError = validatedUrl == null
                )

                // Guardar web oficial
                if (selectedTarget == QrShareTarget.WEB_DOWNLOAD) {
                    // Shown only for the web target, because only webUrlInput is passed on as the
                    // official page.
                    OutlinedButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_save_official_qr_url"),
                        shape = QrInputRadius,
                        border = BorderStroke(1.dp, SoluBlue),
                        onClick = {
                            val normalized = AppShareManager.normalizeAndValidateUrl(webUrlInput)
                            if (normalized == null) {
                                // The input is validated again here rather than reading
                                // validatedUrl. Invalid input stops with a short toast, and
                                // onSaveOfficialWebUrl is never called.
                                Toast.makeText(
                                    ctx,
                                    "Introduce una URL válida antes de guardar.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Returns from the onClick lambda only, so the dialog stays open
                                // with the user's text unchanged. On success, the field is
                                // replaced with the normalized form so it shows exactly what is
                                // saved. The target passed is always WEB_DOWNLOAD, since this
                                // button exists only for it. The callback's message is shown as a
                                // long toast, whatever its Boolean says.
                                return@OutlinedButton
                            }
                            webUrlInput = normalized
                            onSaveOfficialWebUrl(normalized, selectedTarget) { _, message ->
                                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    ) {
                        Icon(Icons.Filled.Save, contentDescription = "Almacenar URL oficial en ajustes", modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Guardar página web oficial")
                    }
                }

                // Panel QR (cuerpo principal)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = QrPanelShape,
                    color = Color.White,
                    border = BorderStroke(1.5.dp, Color(0xFFCBD5E1)),
                    tonalElevation = 2.dp
                ) {
                    // Panel content: the target badge, then either the QR preview with its caption
                    // and URL, or the placeholder message.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Cinta de objetivo
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = when (selectedTarget) {
                                // Badge background per target; the text color below is chosen by
                                // the same three cases.
                                QrShareTarget.WEB_DOWNLOAD -> Color(0xFFE0F2FE)
                                QrShareTarget.GOOGLE_PLAY -> Color(0xFFDCFCE7)
                                QrShareTarget.CUSTOM -> Color(0xFFF1F5F9)
                            }
                        ) {
                            // The badge wording comes from the target value itself, not from this
                            // dialog.
                            val badge = selectedTarget.badgeText
                            Text(
                                text = badge,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.5.sp,
                                ),
                                color = when (selectedTarget) {
                                    QrShareTarget.WEB_DOWNLOAD -> SoluNavy
                                    QrShareTarget.GOOGLE_PLAY -> Color(0xFF166534)
                                    QrShareTarget.CUSTOM -> Color(0xFF334155)
                                }
                            )
                        }

                        // Both checks are needed. validatedUrl can be non-null while qrMatrix is
                        // null if encoding failed, and both values are read inside this branch.
                        if (qrMatrix != null && validatedUrl != null) {
                            // Lienzo QR con marco de marca
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.72f)
                                    .widthIn(min = 180.dp, max = 250.dp)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.White)
                                    .padding(12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // A square canvas filling the padded box. Its draw lambda reads
                                // qrMatrix, so a new matrix from a changed URL produces a redraw.
                                Canvas(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1f)
                                        .testTag("qr_code_canvas")
                                ) {
                                    // The loops below treat the matrix as square, with moduleCount
                                    // rows and moduleCount columns.
                                    val moduleCount = qrMatrix.size
                                    // The cell side in pixels, taken from the shorter canvas side
                                    // so the whole code fits. For example, a 600px canvas with 29
                                    // modules gives cells of about 20.69px, so module x = 10
                                    // starts at about 206.9px.
                                    val finalCell = min(size.width, size.height) / moduleCount
                                    // Each dark square is drawn this many pixels wider and taller
                                    // than a cell. Neighbouring dark modules then overlap
                                    // slightly, and fractional cell edges leave no thin light
                                    // seams between them.
                                    val overlap = 0.35f

                                    // Every dark module uses this one color. The white rectangle
                                    // drawn next provides all light modules, so only set modules
                                    // need to be painted.
                                    val brandColor = Color(0xFF0F172A)
                                    // Fondo blanco y un cuadrado oscuro por cada módulo activo
                                    drawRect(color = Color.White, size = size)

                                    // y walks rows and x walks columns, and the matrix is read as
                                    // get(x, y), so this argument order must match QrMatrix's
                                    // indexing.
                                    for (y in 0 until moduleCount) {
                                        for (x in 0 until moduleCount) {
                                            // Only modules that get returns true for are painted;
                                            // all others stay as the white background.
                                            if (qrMatrix.get(x, y)) {
                                                // The position is module index times cell size. With
                                                // the 20.69px example, module (3, 2) starts at about
                                                // (62.1, 41.4).
                                                val left = x * finalCell
                                                val top = y * finalCell
                                                drawRect(
                                                    color = brandColor,
                                                    topLeft = Offset(left, top),
                                                    size = Size(finalCell + overlap, finalCell + overlap)
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            Text(
                                "Escanea con la cámara para descargar NOVACASA",
                                color = Color(0xFF0F172A),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            // Shows the normalized URL, which is exactly the encoded string rather
                            // than the raw field text, limited to two lines with an ellipsis.
                            Text(
                                text = validatedUrl,
                                modifier = Modifier.testTag("qr_active_url_text"),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 11.sp
                                ),
                                color = Color(0xFF475569),
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        } else {
                            // Shown when the URL is invalid or encoding failed. The fixed 160dp
                            // height keeps the panel from collapsing while there is no code.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(160.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFFEF2F2))
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "Escribe una URL web válida (por ejemplo https://www.novacasa.example/) para generar el código QR.",
                                    color = Color(0xFF991B1B),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                // Aviso de enlace verificado
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = QrInputRadius,
                    color = Color(0xFFF0FDF4),
                    border = BorderStroke(1.dp, Color(0xFFBBF7D0))
                ) {
                    // A static notice, shown whatever the target or validity.
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            Icons.Filled.VerifiedUser,
                            contentDescription = "Cadena de comunicación segura",
                            tint = Color(0xFF176D34),
                            modifier = Modifier.size(22.dp)
                        )
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                "Enlace verificado NOVACASA",
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                                color = Color(0xFF176D34)
                            )
                            Text(
                                "Puedes imprimir el QR o compartir la imagen: refleja exactamente la URL mostrada arriba (no uses enlaces de prueba).",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF306941)
                            )
                        }
                    }
                }

                // Acciones principales
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("btn_share_qr_image"),
                    shape = QrActionRadius,
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                    enabled = qrMatrix != null && validatedUrl != null,
                    onClick = {
                        validatedUrl?.let { url ->
                            AppShareManager.shareQrPosterImage(
                                ctx,
                                url,
                                selectedTarget
                            )
                        }
                    }
                ) {
                    // The button around this icon is enabled only when both a valid URL and a
                    // matrix exist. Its onClick still unwraps validatedUrl because the captured
                    // value is nullable, and it passes the target along with the URL to
                    // AppShareManager.
                    Icon(
                        Icons.Filled.Share,
                        contentDescription = "Compartir la imagen QR compuesta",
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Compartir imagen QR (generado)", style = MaterialTheme.typography.labelLarge)
                }
                // IntrinsicSize.Max plus fillMaxHeight on both children makes the two buttons as
                // tall as the taller one when a label wraps; heightIn still keeps each at least
                // 48dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Needs only a valid URL, not a matrix, so it stays usable even when QR
                    // encoding failed.
                    Button(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .testTag("btn_share_qr_whatsapp"),
                        shape = QrInputRadius,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        enabled = validatedUrl != null,
                        onClick = {
                            validatedUrl?.let { url ->
                                val inviteBody = AppShareManager.buildShareInvitationText(
                                    url,
                                    selectedTarget
                                )
                                // Receives the invitation text built just above from the
                                // normalized URL and the current target, together with the
                                // dialog's WhatsApp label string.
                                PlatformActionHelper.shareViaWhatsApp(
                                    ctx,
                                    inviteBody,
                                    "Compartir NOVACASA por WhatsApp"
                                )
                            }
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Chat,
                            contentDescription = "Compartir por WhatsApp",
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("WhatsApp", style = MaterialTheme.typography.labelMedium)
                    }
                    // Uses the same enable rule as WhatsApp and copies the normalized URL, not the
                    // raw field text.
                    OutlinedButton(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .testTag("btn_copy_qr_link"),
                        shape = QrInputRadius,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        enabled = validatedUrl != null,
                        onClick = {
                            validatedUrl?.let { AppShareManager.copyLinkToClipboard(ctx, it) }
                        }
                    ) {
                        Icon(
                            Icons.Filled.ContentCopy,
                            contentDescription = "Prepare el enlace para pegarlo en notas u otra app",
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Copiar URL", style = MaterialTheme.typography.labelMedium)
                    }
                }

                // Always enabled and independent of the URL, the target and the QR state; its work
                // runs in the dialog's coroutine scope.
                OutlinedButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("btn_share_installer_zip_from_qr"),
                    shape = QrInputRadius,
                    border = BorderStroke(1.dp, SoluBlue),
                    onClick = {
                        scope.launch {
                            // Each tap launches a separate job, so the click handler returns at
                            // once and repeated taps start separate jobs.
                            shareInstallerZip(ctx)
                        }
                    }
                ) {
                    Icon(Icons.Filled.FolderZip, contentDescription = "Preparar instalador ZIP desde QR")
                    Spacer(Modifier.width(4.dp))
                    Text("Empaquetar y compartir instalador ZIP")
                }
            }
        }
    }
}
