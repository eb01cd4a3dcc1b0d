/*
 * Models the outcomes of a gateway checkout; because the class is sealed, a when over these cases
 * can be exhaustive without an else branch.
 */
package com.example.data.remote

/**
 * Only DirectConfirmed and CheckoutLaunched carry a transactionId, while Error and LocalFallback
 * hold just a text.
 */
sealed class GatewayCheckoutResult {
    /** Payment confirmed directly. */
    data class DirectConfirmed(
        val transactionId: String,
        val summary: String
    ) : GatewayCheckoutResult()

    /** Checkout launched with a URL where the payment is completed. */
    data class CheckoutLaunched(
        val transactionId: String,
        val checkoutUrl: String,
        val summary: String
    ) : GatewayCheckoutResult()

    /** Checkout failed. */
    data class Error(val message: String) : GatewayCheckoutResult()

    /** A local fallback should be used instead. */
    data class LocalFallback(val reason: String) : GatewayCheckoutResult()
}
