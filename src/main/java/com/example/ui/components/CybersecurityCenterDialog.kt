/*
 * Holds reusable Compose fragments for a Spanish-language cybersecurity dialog: a title with an
 * encryption badge, icons, button contents, spacers and text hints. Each is a private top-level
 * property whose getter returns a composable lambda, so it can be passed straight into a slot
 * instead of an inline lambda. The receiver type on each lambda sets where it fits: FlowRowScope
 * for the title, RowScope for button-style content, LazyItemScope for lazy-list items and no
 * receiver for plain slots.
 * CybersecurityCenterDialog, at the end of the file, is the dialog these fragments build.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.security.CybersecurityEngine
import com.example.ui.MainViewModel
import com.example.ui.theme.soluNavy
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Needs a FlowRowScope receiver because Modifier.align(Alignment.CenterVertically) is only
 * available there; it keeps the title and the badge centred on one line while they sit side by
 * side. The badge surface takes cifradoLabel as its content.
 */
private val centroTitle: @Composable FlowRowScope.() -> Unit
    get() = {
        Text(
            text = "Centro de Ciberseguridad",
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            ),
            modifier = Modifier.align(Alignment.CenterVertically),
            color = MaterialTheme.colorScheme.onSurface
        )
        Surface(
            modifier = Modifier.align(Alignment.CenterVertically),
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFFDCFCE7),
            content = cifradoLabel
        )
    }

/**
 * The badge text sets its colour inside the copied style, not through the color parameter.
 * softWrap false and maxLines 1 keep the word on one line even when the row is narrow.
 */
private val cifradoLabel: @Composable () -> Unit
    get() = {
        Text(
            "CIFRADO",
            style = MaterialTheme.typography.labelSmall.copy(
                color = Color(0xFF166534),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            ),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            softWrap = false,
            maxLines = 1
        )
    }

/**
 * This is the only icon here with a content description besides the copy icon. Both are meant to
 * stand without a text label, so screen readers need the description.
 */
private val closeIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

/**
 * Decorative icons pass a null description and size 16.dp, so they stay quiet for accessibility
 * next to their own text.
 */
private val verifiedUserIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.VerifiedUser, contentDescription = null, modifier = Modifier.size(16.dp))
    }

private val lockIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
    }

private val historyIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp))
    }

/**
 * The RowScope receiver matches the content slot of Material3 buttons. The 14.dp icon and 4.dp gap
 * are a smaller pairing than the 16.dp icons used on the encrypt and decrypt buttons.
 */
private val rescanButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Re-Escanear", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

/**
 * LazyItemScope lets this be passed as the content of a lazy-list item to add vertical space
 * between sections.
 */
private val lazySpacer16: @Composable LazyItemScope.() -> Unit
    get() = {
        Spacer(modifier = Modifier.height(16.dp))
    }

/**
 * No receiver and no style, so it picks up whatever text style the slot it fills gives it.
 */
private val inspectionTestText: @Composable () -> Unit
    get() = {
        Text("Texto de prueba para inspección")
    }

/**
 * The three test button labels share colour, size and centring. A change to one should be copied
 * to the others, or the buttons will look uneven.
 */
private val consultaTestButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Prueba Consulta",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

private val codigoTestButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Prueba Código",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

private val textoSeguroButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Texto Seguro",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

/**
 * The label uses the bold labelSmall style, not a fixed font size, so it follows the theme.
 */
private val analyzeButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Analizar y Limpiar Texto", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
    }

private val plainTextPlaceholder: @Composable () -> Unit
    get() = {
        Text("Texto claro a proteger")
    }

private val encryptButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Cifrar Texto", fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

private val decryptButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Descifrar", fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

/**
 * Icon-only, so it carries the "Copiar" description.
 */
private val copyIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.ContentCopy, contentDescription = "Copiar", modifier = Modifier.size(16.dp))
    }

/**
 * A taller gap than lazySpacer16.
 */
private val lazySpacer20: @Composable LazyItemScope.() -> Unit
    get() = {
        Spacer(modifier = Modifier.height(20.dp))
    }

/**
 * Uses the smallest text here, at 10.sp and not bold.
 */
private val clearButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Limpiar", fontSize = 10.sp)
    }

/**
 * The director's security centre: the device posture with its checks (re-scanned on demand, which
 * also records an integrity check in the audit log), the anti-injection filter tried on any text,
 * AES-256 encryption of a text, and the audit log: this session's engine events and the stored
 * security log entries.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CybersecurityCenterDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val storedLogs by viewModel.allSecurityLogs.collectAsState()
    var posture by remember { mutableStateOf(CybersecurityEngine.evaluateSecurityPosture()) }
    var engineEvents by remember { mutableStateOf(CybersecurityEngine.getAuditLogs()) }
    var inspectionInput by remember { mutableStateOf("") }
    var inspectionResult by remember { mutableStateOf<CybersecurityEngine.SanitizationResult?>(null) }
    var cipherInput by remember { mutableStateOf("") }
    var cipherOutput by remember { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("dialog_cybersecurity_center"),
            shape = RoundedCornerShape(18.dp)
        ) {
            LazyColumn(
                modifier = Modifier.padding(18.dp).heightIn(max = 680.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FlowRow(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            content = centroTitle
                        )
                        IconButton(onClick = onDismiss, content = closeIcon)
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        verifiedUserIcon()
                        Text(
                            "Postura: ${posture.score}/100 • ${posture.rating}",
                            modifier = Modifier.weight(1f).testTag("text_security_posture"),
                            fontWeight = FontWeight.Bold
                        )
                        OutlinedButton(
                            onClick = {
                                posture = CybersecurityEngine.evaluateSecurityPosture()
                                viewModel.runSecurityIntegrityCheck { log ->
                                    Toast.makeText(context, log.details, Toast.LENGTH_LONG).show()
                                }
                            },
                            modifier = Modifier.testTag("btn_security_rescan"),
                            content = rescanButtonContent
                        )
                    }
                }
                items(posture.checks, key = { it.id }) { check ->
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                    ) {
                        Column { with(SecurityCheckCardContent(check)) { Content() } }
                    }
                }
                item(content = lazySpacer16)
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            lockIcon()
                            Text("Filtro contra textos peligrosos", fontWeight = FontWeight.Bold)
                        }
                        OutlinedTextField(
                            value = inspectionInput,
                            onValueChange = { inspectionInput = it },
                            modifier = Modifier.fillMaxWidth().testTag("input_security_inspection"),
                            label = inspectionTestText
                        )
                        // Sample inputs: a SQL injection, a script tag and an ordinary request.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedButton(onClick = { inspectionInput = "' OR 1=1 --" }, modifier = Modifier.weight(1f), content = consultaTestButtonText)
                            OutlinedButton(onClick = { inspectionInput = "<script>alert('x')</script>" }, modifier = Modifier.weight(1f), content = codigoTestButtonText)
                            OutlinedButton(onClick = { inspectionInput = "Tengo una fuga en el baño" }, modifier = Modifier.weight(1f), content = textoSeguroButtonText)
                        }
                        Button(
                            onClick = {
                                inspectionResult = CybersecurityEngine.inspectAndSanitizeInput(inspectionInput, "Centro de Ciberseguridad")
                                engineEvents = CybersecurityEngine.getAuditLogs()
                            },
                            modifier = Modifier.fillMaxWidth().testTag("btn_security_analyze"),
                            colors = ButtonDefaults.buttonColors(containerColor = soluNavy),
                            content = analyzeButtonContent
                        )
                        inspectionResult?.let { result ->
                            Text(
                                if (result.isSafe) "✅ Texto seguro: ${result.sanitizedText}"
                                else "🛡️ ${result.detectedThreat} Texto limpio: ${result.sanitizedText}",
                                modifier = Modifier.testTag("text_security_inspection_result"),
                                style = MaterialTheme.typography.bodySmall,
                                color = if (result.isSafe) Color(0xFF166534) else Color(0xFFDC2626)
                            )
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(
                            value = cipherInput,
                            onValueChange = { cipherInput = it },
                            modifier = Modifier.fillMaxWidth().testTag("input_security_cipher"),
                            placeholder = plainTextPlaceholder
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Button(
                                onClick = { cipherOutput = CybersecurityEngine.encryptAes256(cipherInput) },
                                modifier = Modifier.weight(1f).testTag("btn_security_encrypt"),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF166534)),
                                content = encryptButtonContent
                            )
                            OutlinedButton(
                                // Tampered ciphertext is refused; the refusal is shown as the output.
                                onClick = { cipherOutput = runCatching { CybersecurityEngine.decryptAes256(cipherInput) }.getOrElse { it.message.orEmpty() } },
                                modifier = Modifier.weight(1f).testTag("btn_security_decrypt"),
                                content = decryptButtonContent
                            )
                        }
                        if (cipherOutput.isNotEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    cipherOutput,
                                    modifier = Modifier.weight(1f).testTag("text_security_cipher_output"),
                                    style = MaterialTheme.typography.labelSmall
                                )
                                IconButton(onClick = { clipboard.setText(AnnotatedString(cipherOutput)) }, content = copyIcon)
                            }
                        }
                    }
                }
                item(content = lazySpacer20)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        historyIcon()
                        Text("Registro de auditoría", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        OutlinedButton(
                            onClick = {
                                CybersecurityEngine.clearLogs()
                                engineEvents = CybersecurityEngine.getAuditLogs()
                            },
                            content = clearButtonContent
                        )
                    }
                }
                items(engineEvents, key = { it.id }) { event ->
                    Text(
                        "[${event.level.label}] ${event.category} • ${event.title}: ${event.details}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(event.level.badgeColorHex)
                    )
                }
                items(storedLogs, key = { "stored_${it.id}" }) { log ->
                    Text(
                        "${log.timestamp} [${log.severity}] ${log.actionType} • ${log.actor}: ${log.details}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF475569)
                    )
                }
            }
        }
    }
}
