/*
 * Carries sign-up details from a social provider; omitted fields default to empty strings, the
 * CLIENT tab and a null token.
 */
package com.example.ui

data class SocialRegistrationPrefill(
    val provider: String,
    val fullName: String,
    val email: String,
    val phone: String = "",
    val businessNameSuggestion: String = "",
    val suggestedPassword: String = "",
    val targetTab: String = "CLIENT",
    val timestamp: Long = System.currentTimeMillis(),
    val idToken: String? = null
)
