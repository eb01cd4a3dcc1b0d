/*
 * The professional's subscription tab, in two sections. "Suscripción" shows the active plan and
 * its state (trial, paid period, overdue), the welcome trial for a professional who never had one,
 * the account upgrade, the features the plan includes, the plans to choose from and the card
 * payment of the monthly fee. "Finanzas & Fiscalidad" is B2BFinanceFiscalTab. ProFeatureGate,
 * used by the other professional tabs, shows its content only when the active plan includes the
 * feature.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProSettingsEntity
import com.example.data.model.PlanFeature
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluGreenContainer
import com.example.ui.theme.SoluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun B2BSubscriptionTab(viewModel: MainViewModel) {
    var section by rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = section) {
            Tab(selected = section == 0, onClick = { section = 0 }, text = { Text(tr("b2b_tab_subscription")) })
            Tab(selected = section == 1, onClick = { section = 1 }, text = { Text(tr("fiscal_panel")) })
        }
        if (section == 0) B2BSubscriptionPanel(viewModel)
        else ProFeatureGate(viewModel, PlanFeature.INVOICING) { B2BFinanceFiscalTab(viewModel) }
    }
}

@Composable
private fun B2BSubscriptionPanel(viewModel: MainViewModel) {
    val account by viewModel.currentAccount.collectAsState()
    val settingsOrNull by viewModel.proSettings.collectAsState()
    val planConfigs by viewModel.planConfigs.collectAsState()
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    val settings = settingsOrNull ?: ProSettingsEntity()
    // Read after the three flows above, so it follows any change to them.
    val activePlan = remember(account, settingsOrNull, planConfigs) { viewModel.getActiveProPlanConfig() }
    var message by remember { mutableStateOf<String?>(null) }
    val now = System.currentTimeMillis()
    val date = { ms: Long -> SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")).format(Date(ms)) }
    val status = when {
        settings.isTrialActive && settings.trialEndsAt > now -> "🎁 Prueba gratuita activa hasta el ${date(settings.trialEndsAt)}"
        settings.isSubscriptionLocked(now) -> "⚠️ Cuota vencida: abona la cuota para seguir recibiendo avisos"
        settings.subscriptionPaidUntil > 0L -> "✅ Cuota pagada hasta el ${date(settings.subscriptionPaidUntil)}"
        else -> "Sin cuota registrada todavía"
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Card(Modifier.fillMaxWidth().padding(top = 12.dp), colors = CardDefaults.cardColors(containerColor = SoluNavy)) {
                Column(Modifier.padding(14.dp)) {
                    Text(activePlan.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${activePlan.priceWithDurationLabel()} • ${activePlan.commissionDescription}", color = Color.White, style = MaterialTheme.typography.bodySmall)
                    Text(status, color = Color(0xFFFDE68A), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        // The welcome trial is given once per account; it is offered only to who never had one.
        if (account?.role == "PRO" && account?.trialEndsAt == 0L) {
            item {
                Button(
                    onClick = { viewModel.activateWelcomeTrial { _, msg -> message = msg } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluGreen)
                ) { Text("🎁 Activar 1 mes gratis de bienvenida", fontWeight = FontWeight.Bold) }
            }
        }
        if (account?.role == "PRO" && account?.verificationStatus != "VERIFIED_PREMIUM") {
            item {
                OutlinedButton(onClick = { viewModel.upgradeAccountToPremium { _, msg -> message = msg } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Activar Profesional Verificado (0% comisiones)")
                }
            }
        }
        message?.let { msg -> item { Text(msg, color = SoluGreen, style = MaterialTheme.typography.bodySmall) } }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Funciones de tu plan", fontWeight = FontWeight.Bold, color = SoluNavy)
                    PlanFeature.entries.forEach { feature ->
                        val allowed = activePlan.isFeatureAllowed(feature)
                        Text(
                            "${if (allowed) "✅" else "🔒"} ${feature.title}",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (allowed) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
        item { Text("Planes disponibles", fontWeight = FontWeight.Bold, color = SoluNavy) }
        items(planConfigs.filter { it.isActive }, key = { it.tierId }) { plan ->
            val isCurrent = plan.tierId == activePlan.tierId
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = if (isCurrent) SoluGreenContainer else MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(plan.title, fontWeight = FontWeight.Bold)
                        Text(plan.priceWithDurationLabel(), color = SoluBlue, style = MaterialTheme.typography.bodySmall)
                        Text("${plan.tierId} • ${plan.enabledFeaturesList().size} funciones • ${plan.freeTrialDays} días de prueba", style = MaterialTheme.typography.labelSmall)
                    }
                    if (isCurrent) {
                        Text("Plan actual", color = SoluGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    } else {
                        Button(onClick = { viewModel.selectProPlanConfig(plan) { _, msg -> message = msg } }) { Text("Elegir") }
                    }
                }
            }
        }
        item { Text("Pagar cuota mensual", fontWeight = FontWeight.Bold, color = SoluNavy) }
        item { SubscriptionCardPaymentForm(viewModel, showDemoCard = isDemoModeEnabled) }
        // Demo mode only: the fee falls overdue at once and the lockout screen follows.
        if (isDemoModeEnabled) {
            item {
                OutlinedButton(onClick = { viewModel.simulateSubscriptionOverdue { _, msg -> message = msg } }, modifier = Modifier.fillMaxWidth()) {
                    Text("🧪 Simular cuota vencida")
                }
            }
        }
    }
}

/**
 * Shows [content] when the professional's active plan includes [feature], otherwise a card naming
 * what the plan lacks.
 */
@Composable
internal fun ProFeatureGate(viewModel: MainViewModel, feature: PlanFeature, content: @Composable () -> Unit) {
    val account by viewModel.currentAccount.collectAsState()
    val settings by viewModel.proSettings.collectAsState()
    val planConfigs by viewModel.planConfigs.collectAsState()
    val allowed = remember(account, settings, planConfigs, feature) { viewModel.isFeatureAllowedForPro(feature) }
    if (allowed) {
        content()
    } else {
        Card(Modifier.fillMaxWidth().padding(16.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("🔒 ${feature.title} no está incluida en tu plan", fontWeight = FontWeight.Bold, color = SoluNavy)
                Text(feature.description, style = MaterialTheme.typography.bodySmall)
                Text("Cambia de plan en la pestaña ${tr("b2b_tab_subscription")}.", style = MaterialTheme.typography.bodySmall, color = SoluBlue)
            }
        }
    }
}
