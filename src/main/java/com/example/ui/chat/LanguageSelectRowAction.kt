/*
 * Zero-argument callable that passes the stored language to onSelectLanguage, then calls
 * onDismiss.
 */
package com.example.ui.chat

import com.example.data.model.ChatLanguage

internal class LanguageSelectRowAction(val onSelectLanguage: (ChatLanguage) -> Unit, val lang: ChatLanguage, val onDismiss: () -> Unit) : () -> Unit {
        override fun invoke() {
    onSelectLanguage(lang)
    onDismiss()
        }
    }
