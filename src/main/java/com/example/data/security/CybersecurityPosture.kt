/*
 * Bundles one device security snapshot: an overall score with its rating, separate environment and
 * protection flags, and per-check results.
 */
package com.example.data.security

data class CybersecurityPosture(
    val score: Int,
    val rating: String,
    val isRooted: Boolean,
    val isEmulator: Boolean,
    val isDebuggable: Boolean,
    val isAdbEnabled: Boolean,
    val isStorageEncrypted: Boolean,
    val isBiometricAvailable: Boolean,
    val isRateLimiterActive: Boolean,
    val isSessionTamperProof: Boolean,
    val checks: List<SecurityCheckItem>
)
