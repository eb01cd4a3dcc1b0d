/*
 * Holds the platform's own bank account (the admin's direct-debit account that subscription fees and
 * released escrow payments are booked to), with who last changed it and when.
 */
package com.example.util

/**
 * Every field has a default, so a no-argument instance is the "not configured yet" account.
 */
data class PlatformBankAccount(
    val holder: String = "",
    val iban: String = "",
    val bankName: String = "",
    val bicSwift: String = "",
    val concept: String = "",
    val updatedBy: String = "",
    val updatedAtMillis: Long = 0L
) {
    val isConfigured: Boolean
        get() = holder.isNotBlank() && iban.isNotBlank()

    /** Shows only the country/check digits and the last four characters, e.g. "ES91 **** 7890". */
    fun maskedIban(): String = if (iban.length <= 8) iban else "${iban.take(4)} **** ${iban.takeLast(4)}"

    /** Label stamped on payments booked to this account, e.g. "Banco Ejemplo (ES91 **** 7890)". */
    fun shortSummaryLabel(): String = "${bankName.ifBlank { holder }} (${maskedIban()})"
}
