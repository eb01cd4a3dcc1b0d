/*
 * The Messages tab's list of direct conversations (conversationsList), newest first, with a search
 * over names, request titles and last messages. A professional sees the clients' names, a client
 * the professionals'; opening one sets the view model's active conversation, which
 * MainAppScreen shows as DirectChatScreen.
 */
package com.example.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.UserRole
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recomposes whenever conversationsList or currentRole emits. The search filter is worked out
 * again on every recomposition from the current query, so `shown` never needs separate state. The
 * filter keeps the collected list's order as it arrives.
 */
@Composable
fun ConversationsListScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val conversations by viewModel.conversationsList.collectAsState()
    val role by viewModel.currentRole.collectAsState()
    // Any role other than B2B_PRO is treated as the client side. That side gets the professionals'
    // title and sees the professional's name on each row.
    val viewerIsPro = role == UserRole.B2B_PRO
    // rememberSaveable keeps the typed search across configuration changes. It starts empty, which
    // shows every conversation.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query (empty or only spaces) keeps every row. Otherwise a row stays if any of the
    // four texts contains the query, ignoring case. A null requestTitle becomes "", which never
    // contains a non-blank query. Example: the query "FUGA" keeps a row whose lastMessage is "Hay
    // una fuga" and drops one whose four texts all lack "fuga".
    val shown = conversations.filter { conv ->
        query.isBlank() || listOf(conv.proName, conv.clientName, conv.requestTitle.orEmpty(), conv.lastMessage).any { it.contains(query, ignoreCase = true) }
    }

    // The test tag lets UI tests find this screen. The horizontal padding applies to the title,
    // the search box and the list alike.
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("conversations_list_screen")) {
        // The title key depends only on viewerIsPro, so the two sides read different headings over
        // the same list.
        Text(
            tr(if (viewerIsPro) "chat_clients_title" else "chat_pros_title"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(vertical = 10.dp)
        )
        // Each keystroke updates query, which recomposes the screen and refilters `shown`
        // immediately. Nothing delays or batches the input.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = searchPlaceholder,
            leadingIcon = searchLeadingIcon,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // When nothing is shown, the message separates two cases. If conversationsList itself is
        // empty, it points the user to where chats are started. If the list has rows but the
        // search removed them all, it says none match. The LazyColumn below still composes, just
        // with no items.
        if (shown.isEmpty()) {
            Row(modifier = Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                searchIcon()
                Text(
                    if (conversations.isEmpty()) " Aún no tienes conversaciones. Abre un chat desde el perfil de un profesional o un presupuesto." else " Ninguna conversación coincide.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        LazyColumn {
            // Rows are keyed by conversationId, so a row keeps its identity when the list
            // reorders. LazyColumn requires keys to be unique, and duplicate conversationIds in
            // one list would make it throw.
            items(shown, key = { it.conversationId }) { conv ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable {
                            // Tapping a row forwards all of its fields to openDirectChat. That
                            // includes the row's own conversationId as forcedConversationId,
                            // alongside the professional, client and request data.
                            viewModel.openDirectChat(
                                conv.proId, conv.proName,
                                clientName = conv.clientName,
                                requestId = conv.requestId,
                                requestTitle = conv.requestTitle,
                                forcedConversationId = conv.conversationId
                            )
                        }
                        .testTag("conversation_${conv.conversationId}"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Each side sees the other party's name: a professional sees the
                            // client, a client sees the professional.
                            Text(if (viewerIsPro) conv.clientName else conv.proName, fontWeight = FontWeight.Bold, color = SoluNavy)
                            // The request title line appears only when the conversation carries
                            // one. Rows without it are one line shorter.
                            conv.requestTitle?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            // The last message is cut to one line with an ellipsis so every row
                            // keeps a compact height.
                            Text(conv.lastMessage, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // lastTimestamp is read as epoch milliseconds by Date(long). It is
                            // formatted as day/month and hours:minutes in the device's default
                            // locale and time zone. A new formatter is built for each row on each
                            // recomposition.
                            Text(SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(conv.lastTimestamp)), style = MaterialTheme.typography.labelSmall)
                            // The badge appears only for a positive unread count; zero hides it.
                            if (conv.unreadCount > 0) {
                                // A circular surface draws the count in white on red, with
                                // horizontal padding only. Its width grows with the number of
                                // digits.
                                Surface(shape = CircleShape, color = Color(0xFFDC2626)) {
                                    Text("${conv.unreadCount}", color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
