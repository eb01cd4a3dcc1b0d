/*
 * Sealed states for a SoluBot request, so a when can cover every case without an else branch.
 */
package com.example.data.remote

import com.example.data.model.DiagnosticResult

sealed interface SoluBotUiState {
    data object Idle : SoluBotUiState
    data object Loading : SoluBotUiState
    /**
     * A reply can arrive without a diagnostic.
     */
    data class Success(
        val replyText: String,
        val diagnostic: DiagnosticResult?
    ) : SoluBotUiState
    data class Error(val message: String) : SoluBotUiState
}
