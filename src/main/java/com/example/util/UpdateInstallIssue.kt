/*
 * Describes one detected install problem with its user-facing text and remedy; isBlocking defaults
 * to true.
 */
package com.example.util

data class UpdateInstallIssue(
    val code: String,
    val title: String,
    val explanation: String,
    val autoFixLabel: String,
    val fixAction: UpdateFixAction,
    val isBlocking: Boolean = true
)
