/*
 * What a professional with a locked subscription sees instead of the professional area: why the
 * account is locked, a card form that pays the monthly fee through payMonthlySubscription, and the
 * way out (sign out, back to the client area). In demo mode it also offers the demo card and the
 * test renewal. Nothing here lifts the lock by itself: it goes once the view model's payment or
 * renewal has stored a paid period. The card form is shared with the subscription tab.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.local.ProSettingsEntity
import com.example.ui.MainViewModel
import com.example.ui.components.ExpiryMmYyVisualTransformation
import com.example.ui.components.GroupedFourCharsVisualTransformation
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy
import com.example.ui.b2b.SubscriptionLockoutScreenSlots as Slots

@Composable
fun SubscriptionLockoutScreen(viewModel: MainViewModel) {
    val account by viewModel.currentAccount.collectAsState()
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    var renewalMessage by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = Color(0xFFDC2626), modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(8.dp))
        Text("Suscripción Profesional Bloqueada", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SoluNavy, textAlign = TextAlign.Center)
        Slots.lambda123375450()
        SubscriptionCardPaymentForm(viewModel, showDemoCard = isDemoModeEnabled)
        if (isDemoModeEnabled) {
            Spacer(Modifier.height(8.dp))
            // The demo's renewal path: the view model renews the paid period by one month.
            OutlinedButton(
                onClick = { viewModel.unblockAndRenewProSubscription(account?.id, 1) { ok, msg -> renewalMessage = ok to msg } },
                modifier = Modifier.fillMaxWidth(),
                content = Slots.lambda1416367185
            )
            renewalMessage?.let { (ok, msg) -> PaymentMessage(ok, msg) }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth(), content = Slots.lambda1768215768)
    }
}

/**
 * Card form for the monthly fee of the professional's plan. The view model validates the card and
 * answers with its own message, shown under the button.
 */
@Composable
internal fun SubscriptionCardPaymentForm(viewModel: MainViewModel, showDemoCard: Boolean) {
    val settings by viewModel.proSettings.collectAsState()
    val tier = (settings ?: ProSettingsEntity()).tier
    var cardNumber by remember { mutableStateOf("") }
    var cardHolder by remember { mutableStateOf("") }
    // Expiry and number are kept as digits; the visual transformations add the slash and spaces.
    var expiry by remember { mutableStateOf("") }
    var cvc by remember { mutableStateOf("") }
    var isPaying by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val digits = KeyboardOptions(keyboardType = KeyboardType.Number)

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cuota ${tier.title}: ${tier.getPriceDisplay()}", fontWeight = FontWeight.Bold, color = SoluNavy)
            if (showDemoCard) {
                TextButton(onClick = {
                    cardNumber = "4545010120203030"; cardHolder = "Titular Demo"; expiry = "1228"; cvc = "123"
                }, modifier = Modifier.fillMaxWidth(), content = Slots.lambda1592394956)
            }
            OutlinedTextField(
                value = cardNumber,
                onValueChange = { v -> cardNumber = v.filter { it.isDigit() }.take(19) },
                label = Slots.lambda856031751,
                placeholder = Slots.lambda1494963640,
                leadingIcon = Slots.lambda449008265,
                visualTransformation = GroupedFourCharsVisualTransformation(),
                keyboardOptions = digits,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = cardHolder,
                onValueChange = { cardHolder = it },
                label = Slots.lambda594760400,
                leadingIcon = Slots.lambda902306510,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = expiry,
                    onValueChange = { v -> expiry = v.filter { it.isDigit() }.take(4) },
                    label = Slots.lambda1847736739,
                    placeholder = Slots.lambda895576028,
                    visualTransformation = ExpiryMmYyVisualTransformation(),
                    keyboardOptions = digits,
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = cvc,
                    onValueChange = { v -> cvc = v.filter { it.isDigit() }.take(4) },
                    label = Slots.lambda985283316,
                    placeholder = Slots.lambda198932659,
                    keyboardOptions = digits,
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
            Button(
                enabled = !isPaying,
                onClick = {
                    isPaying = true
                    viewModel.payMonthlySubscription(tier, cardNumber, cardHolder, expiry, cvc) { ok, msg ->
                        isPaying = false
                        result = ok to msg
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = SoluGreen)
            ) { Text("Pagar cuota (${tier.getPriceDisplay()})", fontWeight = FontWeight.Bold) }
            result?.let { (ok, msg) -> PaymentMessage(ok, msg) }
        }
    }
}

@Composable
private fun PaymentMessage(ok: Boolean, msg: String) {
    Text(msg, color = if (ok) SoluGreen else Color(0xFFDC2626), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
}
