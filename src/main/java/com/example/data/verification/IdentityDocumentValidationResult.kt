/*
 * Outcome of one document check: validity, detected type, normalized text and message.
 */
package com.example.data.verification

data class IdentityDocumentValidationResult(
    val isValid: Boolean,
    val documentType: IdentityDocumentType,
    val normalizedDocument: String,
    val message: String
)
