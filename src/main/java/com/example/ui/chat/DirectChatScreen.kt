/*
 * The open direct conversation (activeConversation) between a client and a professional: the
 * messages in time order with their translations, the language bar, and the box to write and send.
 * Messages are sent with sendDirectChatMessage from the side chatSenderPerspective names;
 * translations come from the view model's translatedMessages map, per message or all at once with
 * auto-translate.
 */
package com.example.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.DirectChatMessageEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.SoluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the active conversation and recomposes whenever any of the collected flows emits. These
 * include messages, translations, the writing side, both languages, auto-translate and demo mode.
 */
@Composable
fun DirectChatScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val conversation by viewModel.activeConversation.collectAsState()
    val messages by viewModel.activeChatMessages.collectAsState()
    val translations by viewModel.translatedMessages.collectAsState()
    val perspective by viewModel.chatSenderPerspective.collectAsState()
    val clientLanguage by viewModel.chatSenderLanguage.collectAsState()
    val proLanguage by viewModel.chatTargetLanguage.collectAsState()
    val autoTranslate by viewModel.isAutoTranslateEnabled.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()
    // While there is no active conversation the screen composes nothing beyond this point. All
    // flows are collected before this return, so they stay subscribed either way.
    val conv = conversation ?: return
    // The draft is keyed on conversationId. Opening another conversation starts a fresh empty
    // draft, while the same conversation keeps its draft across configuration changes.
    var draft by rememberSaveable(conv.conversationId) { mutableStateOf("") }
    // The list state is shared between the scroll effect below and the LazyColumn, so the effect
    // can scroll the list it renders.
    val listState = rememberLazyListState()
    // Follows the newest message; the banner is item 0.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size) }

    // Top to bottom, the column holds the header row, the language bar, the message list (which
    // takes the spare height) and the compose area.
    Column(modifier = modifier.fillMaxSize().testTag("direct_chat_screen")) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back button only calls closeDirectChat; the draft stays in its saved state for
            // this conversation.
            IconButton(onClick = { viewModel.closeDirectChat() }, modifier = Modifier.testTag("btn_direct_chat_back"), content = backIcon)
            Column(modifier = Modifier.weight(1f)) {
                // The header shows the party the current writer talks to. With perspective
                // "CLIENT" that is the professional; any other value shows the client.
                Text(if (perspective == "CLIENT") conv.proName else conv.clientName, fontWeight = FontWeight.Bold, color = SoluNavy)
                conv.requestTitle?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            }
            // The two-languages badge shows only when the client and professional languages
            // differ.
            if (clientLanguage != proLanguage) {
                Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFD1FAE5), content = twoLanguagesBadge)
            }
        }
        // The bar's client language is the view model's chatSenderLanguage and its professional
        // language is chatTargetLanguage. Each change goes straight to the matching setter.
        ChatLanguageBar(
            clientLanguage = clientLanguage,
            proLanguage = proLanguage,
            autoTranslate = autoTranslate,
            onClientLanguage = { viewModel.setChatSenderLanguage(it) },
            onProLanguage = { viewModel.setChatTargetLanguage(it) },
            // The toggle translates (or clears) the open chat; the setter then keeps the choice saved.
            onAutoTranslateChange = {
                viewModel.toggleAutoTranslate()
                viewModel.setIsAutoTranslateEnabled(it)
            },
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        // weight(1f) gives the list all the height left between the header block and the compose
        // area. The list scrolls inside that space.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The banner occupies index 0, so message i sits at index i + 1. With 5 messages the
            // last one is index 5, which is exactly messages.size, the target of the scroll
            // effect.
            item(content = secureChannelBanner)
            // Messages are keyed by id; LazyColumn needs these ids to be unique within the list. A
            // bubble is "mine" when its senderRole equals the current perspective. Toggling the
            // writing side therefore flips every bubble's alignment and colour. The translation is
            // looked up by message id, and a missing entry gives null.
            items(messages, key = { it.id }) { msg ->
                ChatMessageBubble(
                    message = msg,
                    mine = msg.senderRole == perspective,
                    translation = translations[msg.id],
                    onToggleTranslation = { viewModel.toggleMessageTranslation(msg.id, msg.messageText) }
                )
            }
        }
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button flips the writing side through the view model. The label reads
                // "Cliente" only for "CLIENT" and "Profesional" for anything else.
                TextButton(onClick = { viewModel.toggleChatSenderPerspective() }) {
                    Text("Escribes como: ${if (perspective == "CLIENT") "Cliente" else "Profesional"}", style = MaterialTheme.typography.labelSmall)
                }
                // Only in demo mode can a fixed sample text be loaded, and it replaces whatever
                // the draft held.
                if (isDemoMode) {
                    TextButton(onClick = { draft = "Hola, ¿podría venir mañana por la tarde a revisar la fuga del fregadero?" }, content = { loadSampleTextLabel() })
                }
            }
            // The row holds the text box, the draft translation button and the send button. Both
            // buttons are disabled while the draft is blank.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f).testTag("input_direct_chat"),
                    placeholder = { Text("Escribe un mensaje…") },
                    shape = RoundedCornerShape(20.dp),
                    maxLines = 4
                )
                // translateDraft receives the current draft and a callback that overwrites the
                // draft with the result. The user sees the translated text in the box before
                // sending.
                TextButton(onClick = { viewModel.translateDraft(draft) { draft = it } }, enabled = draft.isNotBlank()) { Text("🌐") }
                // The draft is sent exactly as typed, without trimming, and then cleared at once.
                // Clearing does not wait for sendDirectChatMessage to finish or report back.
                Button(
                    onClick = {
                        viewModel.sendDirectChatMessage(draft)
                        draft = ""
                    },
                    enabled = draft.isNotBlank(),
                    modifier = Modifier.testTag("btn_send_direct_chat"),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                    content = sendButtonContent
                )
            }
        }
    }
}

/**
 * Draws one message. Own messages sit on the right in navy with white text; the others sit on the
 * left in the surface-variant colour. Bubbles are capped at 300 dp wide so long texts wrap.
 */
@Composable
private fun ChatMessageBubble(message: DirectChatMessageEntity, mine: Boolean, translation: String?, onToggleTranslation: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(14.dp),
            color = if (mine) SoluNavy else MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                Text(message.messageText, color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface)
                // The time is taken from the message's epoch-millisecond timestamp as
                // hours:minutes in the default locale and time zone. It is lighter on own bubbles
                // to stay readable on navy.
                Text(
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp)),
                    color = if (mine) Color(0xFFCBD5E1) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The same callback both shows and hides a translation. With an entry present it is wired
        // to the box's hide action; without one it is wired to the "Traducir" button.
        if (translation != null) {
            TranslatedMessageBox(translation, onHide = onToggleTranslation, modifier = Modifier.widthIn(max = 300.dp))
        } else {
            TextButton(onClick = onToggleTranslation) { Text("Traducir", style = MaterialTheme.typography.labelSmall) }
        }
    }
}
