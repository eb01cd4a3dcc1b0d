/*
 * Records which external services are set up as flags defaulting to false, and counts how many of
 * a fixed set are on.
 */
package com.example.data.remote

data class ExternalIntegrationsStatus(
    val isFirebaseProvisioned: Boolean = false,
    val isFirebaseSignedIn: Boolean = false,
    val isGoogleSignInReady: Boolean = false,
    val isFacebookOAuthReady: Boolean = false,
    val isPaymentGatewayConfigured: Boolean = false,
    val isStripePublishableKeyConfigured: Boolean = false,
    val isEmailWebhookConfigured: Boolean = false,
    val isCloudMediaConfigured: Boolean = false
) {
    fun getActiveConnectionsCount(): Int {
        // Only these six flags count, so the result runs from 0 to 6; with just provisioned and
        // payment true it returns 2, whatever the sign-in and Stripe key flags hold.
        val checks = listOf(
            isFirebaseProvisioned,
            isGoogleSignInReady,
            isFacebookOAuthReady,
            isPaymentGatewayConfigured,
            isEmailWebhookConfigured,
            isCloudMediaConfigured
        )
        return checks.count { it }
    }
}
