/*
 * Checks and formats payment form input: card data, Bizum phone numbers, IBAN and BIC/SWIFT codes.
 * Each validator strips the input to the characters it cares about and runs its checks in a fixed
 * order. It returns a PaymentValidationResult holding either success or the message of the first
 * check that fails. validateCardPayment passes validateExpiry's failure result through unchanged.
 * The format functions only reshape text for display, so formatted values still need the matching
 * validator.
 */
package com.example.util

import java.math.BigInteger
import java.util.Calendar
import java.util.Locale

import kotlin.text.Regex

object PaymentValidationHelper {

    /**
     * Valida los datos de tarjeta bancaria (Visa, Mastercard, Amex, etc.)
     */
    fun validateCardPayment(
        cardNumber: String,
        cardHolder: String = "",
        expiry: String,
        cvc: String,
        requireHolder: Boolean = false
    ): PaymentValidationResult {
        // Tarjetas no suelen ser enmascaradas (si contiene asteriscos o puntitos, advertir)
        if (cardNumber.contains("•") || cardNumber.contains("*")) {
            // Runs before the digit filter below, which would otherwise silently strip bullets or
            // asterisks and judge only the visible digits.
            return PaymentValidationResult(false, "Introduce el número completo de la tarjeta sin caracteres ocultos.")
        }

        // 1. Validar número de tarjeta (usando solo dígitos)
        val cleanNumber = cardNumber.filter { it.isDigit() }
        // Separators are dropped first, so "4111 1111-1111 1111" counts as 16 digits; only the
        // digit count decides here.
        if (cleanNumber.length !in 15..19) {
            return PaymentValidationResult(false, "El número de tarjeta debe tener entre 15 y 19 dígitos.")
        }

        // 2. Validar Titular opcional
        if (requireHolder && cardHolder.trim().length < 3) {
            // Skipped when requireHolder is false, so the default blank holder passes; surrounding
            // spaces do not count toward the minimum of three.
            return PaymentValidationResult(false, "Introduce el nombre completo del titular de la tarjeta.")
        }

        // 3. Validar Fecha de Caducidad (MM/AA)
        val expiryResult = validateExpiry(expiry)
        if (!expiryResult.isValid) {
            // The expiry result is returned as is so its specific message reaches the caller.
            return expiryResult
        }

        // 4. Validar CVV/CVC
        val cleanCvc = cvc.filter { it.isDigit() }
        if (cleanCvc.length !in 3..4) {
            return PaymentValidationResult(false, "El código de seguridad (CVV/CVC) debe tener 3 o 4 dígitos.")
        }

        return PaymentValidationResult(true)
    }

    /**
     * Valida la fecha de caducidad en formato MM/AA
     */
    fun validateExpiry(expiry: String): PaymentValidationResult {
        val cleanExpiry = expiry.filter { it.isDigit() }
        // Any separator is ignored, so "12/34", "1234" and "12-34" all reduce to four digits,
        // while "1/34" reduces to three and fails.
        if (cleanExpiry.length != 4) {
            return PaymentValidationResult(false, "Introduce la fecha de caducidad en formato MM/AA.")
        }

        val monthStr = cleanExpiry.take(2)
        val yearStr = cleanExpiry.drop(2)

        // Both parts are digit-only here, and the fallbacks 0 and -1 would fail the month range
        // and the expiry comparison anyway.
        val month = monthStr.toIntOrNull() ?: 0
        val year = yearStr.toIntOrNull() ?: -1

        if (month !in 1..12) {
            return PaymentValidationResult(false, "El mes de caducidad debe estar entre 01 y 12.")
        }

        // Verificar si la fecha no ha caducado
        val calendar = Calendar.getInstance()
        // Only the last two digits of the year are kept so they compare directly with the
        // two-digit year entered.
        val currentYear = calendar.get(Calendar.YEAR) % 100
        // Calendar months start at zero, hence the +1.
        val currentMonth = calendar.get(Calendar.MONTH) + 1

        // A card stays valid through its whole expiry month; only an earlier month of the current
        // year is rejected.
        if (year < currentYear || (year == currentYear && month < currentMonth)) {
            return PaymentValidationResult(false, "La tarjeta está caducada. Revisa la fecha de validez.")
        }

        return PaymentValidationResult(true)
    }

    /**
     * Valida el número de teléfono Bizum.
     */
    fun validateBizumPhone(phone: String): PaymentValidationResult {
        // Conservar solo los dígitos
        val digitsOnly = phone.filter { it.isDigit() }
        
        // Longitud válida: entre 9 y 15 dígitos
        if (digitsOnly.length < 9 || digitsOnly.length > 15) {
            // Counts digits only, so a +34 prefix adds two digits; the 15-digit maximum applies
            // although the message names only the minimum.
            return PaymentValidationResult(false, "Introduce un número de teléfono Bizum válido (mínimo 9 dígitos).")
        }

        return PaymentValidationResult(true)
    }

    /**
     * Valida código IBAN (Verificación estricta de longitud, prefijo de país y dígitos de control Mod-97)
     */
    fun validateIban(rawIban: String): PaymentValidationResult {
        // Punctuation is removed and letters uppercased with the root locale so later checks see
        // only A-Z and 0-9.
        val cleanIban = rawIban.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
        
        // Longitud general de IBAN (entre 15 y 34 caracteres)
        if (cleanIban.length !in 15..34) {
            return PaymentValidationResult(false, "El IBAN debe tener entre 15 y 34 caracteres (en España son 24).")
        }

        // Validar formato de letras y números (2 letras iniciales + 2 dígitos de control + estructura)
        val ibanRegex = Regex("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$")
        // Two letters, two digits and 11 to 30 characters give 15 to 34 in total, matching the
        // length check.
        if (!ibanRegex.matches(cleanIban)) {
            return PaymentValidationResult(false, "Formato IBAN no válido. Debe comenzar por 2 letras de país y 2 dígitos de control (ej. ES91...).")
        }

        // Regla específica para IBAN español: ES seguido de 22 dígitos
        if (cleanIban.startsWith("ES") && (cleanIban.length != 24 || !cleanIban.drop(2).all { it.isDigit() })) {
            // Applies only to ES codes: 24 characters, all digits after the country letters.
            return PaymentValidationResult(false, "Un IBAN español debe comenzar por ES seguido exactamente de 22 dígitos.")
        }

        // Validación matemática del dígito de control (Algoritmo Mod-97 estándar IBAN)
        val rearranged = cleanIban.substring(4) + cleanIban.substring(0, 4)
        // The first four characters move to the end and each letter becomes a number from 10
        // upward, so E is 14 and S is 28, and the prefix ES becomes 1428.
        val numericIbanString = StringBuilder()
        for (char in rearranged) {
            if (char.isDigit()) {
                numericIbanString.append(char)
            } else {
                val charVal = char - 'A' + 10
                numericIbanString.append(charVal)
            }
        }

        // The digit string can exceed the range of Long, so BigInteger computes the remainder; a
        // parse failure maps to zero, which then fails.
        val remainder = try {
            val number = BigInteger(numericIbanString.toString())
            number % BigInteger.valueOf(97L)
        } catch (e: Exception) {
            BigInteger.ZERO
        }

        // A correct IBAN leaves remainder 1 after division by 97.
        if (remainder.toInt() != 1) {
            return PaymentValidationResult(false, "El código de control del IBAN es incorrecto. Revisa los dígitos introducidos.")
        }

        return PaymentValidationResult(true)
    }

    /**
     * Valida código BIC/SWIFT (4 letras banco + 2 letras país + 2 caracteres sede + opcional 3 caracteres oficina)
     */
    fun validateBicSwift(rawBic: String): PaymentValidationResult {
        val cleanBic = rawBic.trim().uppercase(Locale.ROOT)
        // Only outer spaces are trimmed; a blank value is accepted, making the field optional.
        if (cleanBic.isBlank()) {
            // Un BIC vacío se acepta
            return PaymentValidationResult(true)
        }

        // Formatos válidos BIC/SWIFT son 8 u 11 caracteres alfanuméricos
        val bicRegex = Regex("^[A-Z]{4}[A-Z]{2}[A-Z0-9]{2}([A-Z0-9]{3})?$")
        // Eight or eleven characters; inner spaces are not removed and so fail here.
        if (!bicRegex.matches(cleanBic)) {
            return PaymentValidationResult(false, "El código BIC/SWIFT debe tener 8 u 11 caracteres alfanuméricos válidos.")
        }

        return PaymentValidationResult(true)
    }

    /**
     * Formatea número de tarjeta como: 1234 5678 9012 3456
     */
    fun formatCardNumber(input: String): String {
        val digits = input.filter { it.isDigit() }.take(19)
        // Nineteen digits show as four groups of four and a last group of three.
        return digits.chunked(4).joinToString(" ")
    }

    /**
     * Formatea fecha de caducidad como: 12/34
     */
    fun formatExpiry(input: String): String {
        val digits = input.filter { it.isDigit() }.take(4)
        // The slash appears only once a third digit exists, so two typed digits show without a
        // trailing slash.
        return if (digits.length > 2) {
            digits.take(2) + "/" + digits.drop(2)
        } else {
            digits
        }
    }

    /**
     * Formatea IBAN español o internacional por bloques de 4 caracteres: ES91 0123 4567 8912 3456 7890
     */
    fun formatIban(input: String): String {
        val clean = input.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT).take(34)
        // Capped at 34 characters, then grouped in fours; no validation happens here.
        return clean.chunked(4).joinToString(" ")
    }
}
