/*
 * Replaces chat translations that are already shown with AI-refined ones. It launches one
 * coroutine per message in the given scope, and each writes its result into the view model's
 * translated-messages map.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity
import com.example.data.model.ChatLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class RefreshActiveTranslationsBlock(
    private val recentToRefine: List<Pair<DirectChatMessageEntity, Pair<ChatLanguage, ChatLanguage>>>,
    private val model: MainViewModel
) {
    fun run(scope: CoroutineScope) {
        // Refine each recent translation with AI in its own coroutine
        for ((msg, langs) in recentToRefine) {
            // run returns at once, and results land in whatever order the AI calls finish.
            scope.launch {
                val aiTr = model.soluBotAiService.translateChatTextWithAi(
                    msg.messageText,
                    langs.first,
                    langs.second
                )
                // A null or blank AI reply keeps the translation that is already there.
                if (!aiTr.isNullOrBlank()) {
                    // update retries its lambda when the value changes concurrently, so parallel
                    // results don't overwrite each other. An id no longer in the map is not added
                    // back.
                    model._translatedMessages.update { current ->
                        if (current.containsKey(msg.id)) {
                            current + (msg.id to aiTr)
                        } else {
                            current
                        }
                    }
                }
            }
        }
    }
}
