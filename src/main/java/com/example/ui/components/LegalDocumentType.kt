/*
 * Names the two legal document kinds: privacy policy and terms of use.
 */
package com.example.ui.components

enum class LegalDocumentType {
    PRIVACY_POLICY,
    TERMS_OF_USE
}
