/*
 * The offline and sync panel: whether the device is offline (really or by the simulated switch),
 * the actions waiting in OfflineSyncManager's queue (each drawn by QueuedActionContent), a button
 * that replays them now, and the health of the external integrations the view model inspects
 * (Firebase, sign-in providers, payment gateway, email and media). The queue is re-read whenever
 * the manager tells its listeners of a change; ListenerDisposable unregisters that listener when
 * the dialog closes.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.example.data.offline.OfflineSyncManager
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.soluNavy

/**
 * Two sources feed the dialog: offline state, pending count and integration health come from
 * view-model flows, while the queue list and the simulated flag are copied straight from
 * OfflineSyncManager.
 */
@Composable
fun OfflineSyncDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val isOffline by viewModel.isDeviceOffline.collectAsState()
    val pendingCount by viewModel.pendingOfflineCount.collectAsState()
    val integrations by viewModel.integrationsStatus.collectAsState()
    // Both values are snapshots taken at first composition; without the listener below they would
    // not change while the dialog is open.
    var queue by remember { mutableStateOf(OfflineSyncManager.pendingActions) }
    var simulated by remember { mutableStateOf(OfflineSyncManager.isSimulatedMode()) }

    // Keyed on Unit, the listener is registered once for the dialog's lifetime; the block's last
    // expression is the cleanup Compose runs when the dialog leaves composition, so reopening does
    // not pile up listeners that write to state of a closed dialog.
    DisposableEffect(Unit) {
        val listener = {
            queue = OfflineSyncManager.pendingActions
            simulated = OfflineSyncManager.isSimulatedMode()
        }
        OfflineSyncManager.addListener(listener)
        ListenerDisposable(listener)
    }
    // Runs once when the dialog opens; the Actualizar button repeats the same call on demand.
    LaunchedEffect(Unit) { viewModel.refreshIntegrationsStatus() }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_offline_sync"),
        title = { Text(tr("menu_offline"), fontWeight = FontWeight.Bold, color = soluNavy) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Wording and colour follow isOffline alone: amber text when offline, green when
                // connected.
                Text(
                    if (isOffline) "Sin conexión: las acciones se guardan en la cola local." else "Conectado: la cola se sincroniza sola.",
                    color = if (isOffline) Color(0xFFD97706) else Color(0xFF047857),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("text_offline_state")
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Simular modo sin conexión", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // The switch does not set simulated itself; it only asks the manager, and the
                    // thumb moves when the manager notifies the listener and isSimulatedMode() is
                    // read again.
                    Switch(
                        checked = simulated,
                        onCheckedChange = { OfflineSyncManager.setSimulatedOffline(it) },
                        modifier = Modifier.testTag("switch_simulated_offline")
                    )
                }
                // This count comes from the view model, while the cards below and the sync
                // button's enabled state use the manager's queue, so the two are read from
                // different places.
                Text("$pendingCount acción(es) en cola", style = MaterialTheme.typography.labelMedium)
                queue.forEach { action ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                    ) {
                        // Each card's body is drawn by Content() on a QueuedActionContent built
                        // for that action, called with that object as receiver.
                        with(QueuedActionContent(action)) { Content() }
                    }
                }
                // Disabled while the queue snapshot is empty; syncAll reports through the callback
                // how many actions it replayed, and that number is shown in a short toast, so 3
                // gives "3 acción(es) sincronizada(s).".
                Button(
                    onClick = {
                        OfflineSyncManager.syncAll { count ->
                            Toast.makeText(context, "$count acción(es) sincronizada(s).", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = queue.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("btn_offline_sync_now"),
                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                ) { Text("Sincronizar ahora") }

                HorizontalDivider()
                // The active count comes from getActiveConnectionsCount() on the same status
                // object, so it updates together with the rows after each refresh.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Integraciones (${integrations.getActiveConnectionsCount()}/6 activas)",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { viewModel.refreshIntegrationsStatus() }) { Text("Actualizar") }
                }
                // Each row shows one boolean from the integrations status; the labels are fixed
                // here, so another integration needs another row.
                IntegrationRow("Firebase (proyecto)", integrations.isFirebaseProvisioned)
                IntegrationRow("Sesión Firebase", integrations.isFirebaseSignedIn)
                IntegrationRow("Acceso con Google", integrations.isGoogleSignInReady)
                IntegrationRow("Acceso con Facebook", integrations.isFacebookOAuthReady)
                IntegrationRow("Pasarela de pago", integrations.isPaymentGatewayConfigured)
                IntegrationRow("Clave pública Stripe", integrations.isStripePublishableKeyConfigured)
                IntegrationRow("Correo transaccional", integrations.isEmailWebhookConfigured)
                IntegrationRow("Almacenamiento de fotos", integrations.isCloudMediaConfigured)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("close"), color = soluNavy) }
        }
    )
}

/**
 * A label that takes the free width, then a status word: "Activa" in green when active, otherwise
 * "Local" in grey.
 */
@Composable
private fun IntegrationRow(label: String, active: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(
            if (active) "Activa" else "Local",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (active) Color(0xFF047857) else Color(0xFF94A3B8)
        )
    }
}
