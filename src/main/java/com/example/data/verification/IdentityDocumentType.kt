/*
 * Identity document kinds, plus an INVALID case, each carrying a display label.
 */
package com.example.data.verification

enum class IdentityDocumentType(val displayName: String) {
    DNI("DNI"),
    NIE("NIE"),
    NIF_ESPECIAL("NIF (K/L/M)"),
    CIF("NIF/CIF de empresa"),
    PASAPORTE("Pasaporte"),
    INVALID("No válido")
}
