package com.example.data.model

// ─── Soluai - AI Diagnostic Interfaces ──────────────────────────────────────

data class SoluAIChatMessage(
    val id: String,
    val isUser: Boolean,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val diagnosticData: DiagnosticResult? = null,
    val imageUri: String? = null
)
