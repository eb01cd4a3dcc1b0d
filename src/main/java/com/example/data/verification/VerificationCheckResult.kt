/*
 * Combined outcome of checks on DNI, phone, email and postal code: each has a status text and
 * flag, plus score, province, badge and summary.
 */
package com.example.data.verification

data class VerificationCheckResult(
    val isValid: Boolean,
    val score: Int,
    val dniStatus: String,
    val isDniValid: Boolean,
    val phoneStatus: String,
    val isPhoneValid: Boolean,
    val emailStatus: String,
    val isEmailValid: Boolean,
    val postalCodeStatus: String,
    val isPostalCodeValid: Boolean,
    val province: String,
    val badgeLabel: String,
    val checkSummaryList: List<String>,
    val errorMessage: String? = null
)
