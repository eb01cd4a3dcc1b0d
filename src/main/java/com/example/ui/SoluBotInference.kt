/*
 * Runs one bot turn: loads an optional image, sends the prompt and history to the service,
 * publishes the result state, and appends a reply message only on success.
 */
package com.example.ui

import android.graphics.Bitmap
import com.example.data.model.SoluAIChatMessage
import com.example.data.remote.SoluBotUiState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.runSoluBotInference(imageUri: String?, promptText: String) {
    var preparedBitmap: Bitmap? = null
    try {
        if (!imageUri.isNullOrBlank()) {
            // A null or blank URI sends no image; otherwise decoding runs on the IO dispatcher.
            preparedBitmap = withContext(Dispatchers.IO) {
                prepareSoluBotBitmap(imageUri)
            }
        }

        // History is read before the reply is appended, so it excludes this turn's reply.
        val resultState = soluBotAiService.generateDiagnosticResponse(
            userText = promptText,
            history = _chatMessages.value,
            faultBitmap1024 = preparedBitmap
        )

        _aiChatState.value = resultState
        
        if (resultState is SoluBotUiState.Success) {
            val aiMsg = SoluAIChatMessage(
                id = UUID.randomUUID().toString(),
                isUser = false,
                message = resultState.replyText,
                diagnosticData = resultState.diagnostic
            )
            _chatMessages.value = _chatMessages.value + aiMsg
        }
    } finally {
        // runCatching keeps a recycle failure from masking an earlier exception.
        runCatching { preparedBitmap?.recycle() }
    }
}
