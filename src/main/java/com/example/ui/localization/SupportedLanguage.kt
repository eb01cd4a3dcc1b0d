package com.example.ui.localization

/**
 * A language the app can be displayed in.
 */
data class SupportedLanguage(
    val code: String,
    val name: String,
    val nativeName: String,
    val flag: String,
    val region: String
)
