/*
 * Carries a recovery code with its recipient, email subject and body, an expiry in milliseconds
 * and the count of wrong codes entered.
 */
package com.example.ui

data class RecoveryEmailDispatch(
    val recipientEmail: String,
    val recipientName: String,
    val code: String,
    val subject: String,
    val body: String,
    val expiresAtMillis: Long,
    val sentViaCloud: Boolean = false,
    // Wrong codes entered so far; the third one ends the code.
    val failedAttempts: Int = 0
)
