/*
 * Carries a recovery code with its recipient, email subject and body, and an expiry in
 * milliseconds.
 */
package com.example.ui

data class RecoveryEmailDispatch(
    val recipientEmail: String,
    val recipientName: String,
    val code: String,
    val subject: String,
    val body: String,
    val expiresAtMillis: Long,
    val sentViaCloud: Boolean = false
)
