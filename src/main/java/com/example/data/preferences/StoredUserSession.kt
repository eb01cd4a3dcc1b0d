package com.example.data.preferences

// ==========================================
// MODELOS DE DATOS
// ==========================================

data class StoredUserSession(
    val accountId: String,
    val email: String,
    val role: String,
    val activeUiRole: String,
    val savedAtMillis: Long
)
