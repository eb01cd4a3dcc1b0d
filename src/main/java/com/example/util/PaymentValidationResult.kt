package com.example.util

/**
 * Representa el resultado de una validación de banca, Bizum o pasarelas de pago.
 */
data class PaymentValidationResult(
    val isValid: Boolean,
    val errorMessage: String? = null
)
