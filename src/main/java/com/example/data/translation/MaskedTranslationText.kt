/*
 * Pairs masked text with a map of its placeholder strings.
 */
package com.example.data.translation

data class MaskedTranslationText(
    val maskedText: String,
    val placeholders: Map<String, String>
)
