/*
 * Charges a professional's monthly fee for a tier in several steps: it checks the card fields,
 * asks the payment gateway to start a checkout, stores the invoice through the view model's
 * repository, reloads the current account and reports the outcome through onResult. Each failure
 * calls onResult with false and returns before any invoice is stored. It writes directly to the
 * view model's flows. The follow-up step on the invoice runs in the supplied scope, while
 * everything else runs in the caller's coroutine.
 */
package com.example.ui

import com.example.data.model.SubscriptionTier
import com.example.data.remote.ExternalServiceConnectors
import com.example.data.remote.GatewayCheckoutResult
import com.example.util.PaymentValidationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PayMonthlySubscriptionBlock(
    private val cardNumber: String,
    private val cardHolder: String,
    private val cardExpiry: String,
    private val cardCvc: String,
    private val onResult: (Boolean, String) -> Unit,
    private val model: MainViewModel,
    private val tier: SubscriptionTier
) {
    suspend fun run(scope: CoroutineScope) {
        val validationResult = PaymentValidationHelper.validateCardPayment(
            cardNumber,
            cardHolder,
            cardExpiry,
            cardCvc,
            true
        )
        if (!validationResult.isValid) {
            onResult.invoke(false, validationResult.errorMessage ?: "Introduce los datos válidos de la tarjeta para procesar el cobro.")
            return
        }

        val currentAcc = model._currentAccount.value
        // The account's own id is used only for a PRO account with a non-null id. Any other or
        // missing account falls back to a fixed id, which also goes into the transaction id.
        val proId = if (currentAcc?.id != null && currentAcc.role == "PRO") {
            currentAcc.id
        } else {
            "pro_1"
        }
        // Null unless the platform bank account exists and reports itself configured.
        val configuredBank = model._platformBankAccount.value?.takeIf { it.isConfigured }?.shortSummaryLabel()

        // For example, id "pro_1" at time 1000 gives "SUB-pro_1-1000".
        val transactionId = "SUB-$proId-${System.currentTimeMillis()}"
        val payerEmail = currentAcc?.email ?: "pro@homefix.example"

        val gatewayRes = ExternalServiceConnectors.requestPaymentCheckout(
            tier.priceMonthly,
            "Suscripción mensual HOMEFIX (${tier.title})",
            transactionId,
            payerEmail,
            "CARD"
        )

        // A gateway error ends the payment here, before any invoice is created.
        if (gatewayRes is GatewayCheckoutResult.Error) {
            onResult.invoke(false, gatewayRes.message)
            return
        }
        // Results other than CheckoutLaunched leave the pending checkout URL untouched.
        if (gatewayRes is GatewayCheckoutResult.CheckoutLaunched) {
            model._pendingGatewayCheckoutUrl.value = gatewayRes.checkoutUrl
        }

        val invoice = model.repository.payMonthlySubscription(tier, proId, currentAcc?.id, configuredBank)

        // This is not awaited, so the account reload and the success message below can run before
        // it finishes.
        scope.launch {
            model.payMonthlySubscriptionImpl(invoice)
        }

        // Reload the current account from the repository after the payment
        if (currentAcc != null) {
            val updatedAcc = model.repository.getAccountById(currentAcc.id)
            if (updatedAcc != null) {
                model._currentAccount.value = updatedAcc
            }
        }

        val gatewayNote = when (gatewayRes) {
            is GatewayCheckoutResult.CheckoutLaunched -> " Checkout abierto (${gatewayRes.transactionId})."
            is GatewayCheckoutResult.DirectConfirmed -> " Autorizado por pasarela (${gatewayRes.transactionId})."
            else -> ""
        }
        // toInt truncates the total, so 9.99 is shown as 9 €.
        onResult.invoke(true, "✅ ¡Pago de cuota de ${invoice.total.toInt()} € procesado con éxito! Recibo ${invoice.id} generado.$gatewayNote Tu cuenta de HOMEFIX queda 100% activa.")
    }
}
