/*
 * Holds the identity a social sign-in hands back (provider, name, email, phone and, for Google, the
 * ID token), which the view model uses to prefill registration or sign the user in.
 */
package com.example.ui.auth

data class SocialAuthProfile(
    val provider: String,
    val fullName: String,
    val email: String,
    val phone: String = "",
    // Only the Google flow sets it; Firebase sign-in runs only when it is present.
    val idToken: String? = null
)
