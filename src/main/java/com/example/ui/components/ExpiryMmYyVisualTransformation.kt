/*
 * Shows raw expiry digits as MM/YY by adding a slash after the second character. An offset mapping
 * keeps the cursor in line across the extra character.
 */
package com.example.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ExpiryMmYyVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val trimmed = text.text
        // Example: "1225" shows as "12/25", while "1" or "12" show unchanged, so the slash appears
        // only once a third character is typed.
        val formatted = if (trimmed.length > 2) {
            trimmed.take(2) + "/" + trimmed.drop(2)
        } else {
            trimmed
        }

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Clamping keeps out-of-range offsets from giving positions past the end of the
                // text.
                val clamped = offset.coerceIn(0, trimmed.length)
                return when {
                    // Positions after the slash move right by one: original offset 3 in "1225"
                    // maps to 4 in "12/25".
                    clamped <= 2 -> clamped
                    else -> (clamped + 1).coerceIn(0, formatted.length)
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                val clamped = offset.coerceIn(0, formatted.length)
                return when {
                    // The reverse subtracts one past index 2: transformed 4 maps back to 3, and 3
                    // (just after the slash) maps to 2.
                    clamped <= 2 -> clamped.coerceIn(0, trimmed.length)
                    else -> (clamped - 1).coerceIn(0, trimmed.length)
                }
            }
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
