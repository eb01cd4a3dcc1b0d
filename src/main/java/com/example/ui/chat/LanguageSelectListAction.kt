/*
 * Callable that reports lang to onSelectLanguage first and only afterwards invokes onDismiss.
 */
package com.example.ui.chat

import com.example.data.model.ChatLanguage

internal class LanguageSelectListAction(val onSelectLanguage: (ChatLanguage) -> Unit, val lang: ChatLanguage, val onDismiss: () -> Unit) : () -> Unit {
        override fun invoke() {
    onSelectLanguage(lang)
    onDismiss()
        }
    }
