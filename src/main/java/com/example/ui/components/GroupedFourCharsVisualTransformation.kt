/*
 * Shows a field's value with a space after every four characters and maps cursor offsets between
 * the raw and spaced strings. Both mapping directions use the same raw text and the spaced string
 * built in filter.
 */
package com.example.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Agrupa un identificador alfanumérico en bloques de 4 caracteres con un espacio.
 * Ejemplo de entrada: "15F5A9ED" -> Salida: "15F5 A9ED"
 */
class GroupedFourCharsVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        val out = buildString {
            originalText.forEachIndexed { index, char ->
                append(char)
                // Tras cada bloque de 4 caracteres, salvo al final del texto, inserta espacio
                if ((index + 1) % 4 == 0 && index != originalText.lastIndex) {
                    append(' ')
                }
            }
        }

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // posición transformada = offset + un espacio por cada bloque completo de 4 (sin espacio final)
                val clampedOffset = offset.coerceIn(0, originalText.length)
                if (clampedOffset == 0) return 0
                // No space follows the final block, so in an 8-character text offset 8 gets 8/4 -
                // 1 = 1 space and maps to 9, the spaced length, while offset 5 gets 5/4 = 1 space
                // and maps to 6.
                val added = if (clampedOffset == originalText.length && originalText.length % 4 == 0) {
                    (clampedOffset / 4) - 1
                } else {
                    clampedOffset / 4
                }
                return (clampedOffset + added).coerceIn(0, out.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val clampedOffset = offset.coerceIn(0, out.length)
                // Contamos cuántos caracteres reales hay antes del cursor transformado
                var originalPos = 0
                for (i in 0 until clampedOffset) {
                    // Counts the non-space characters to the left of the offset, so in "15F5 A9ED"
                    // offsets 4 and 5 both map back to 4.
                    if (out[i] != ' ') {
                        originalPos++
                    }
                }
                return originalPos.coerceIn(0, originalText.length)
            }
        }

        return TransformedText(AnnotatedString(out), offsetMapping)
    }
}
