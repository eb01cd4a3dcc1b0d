/*
 * The feedback forum that every user opens from the menu: a form to report a bug, an error, a
 * suggestion or an opinion (category, severity, area of the app, title and description), and the
 * list of posts, most voted first, each with its upvote button and the official reply. A director
 * session also sees, on each post, the moderation row: the status to set with a reply, and delete.
 * The view model refuses those calls for anyone else, so the row is only shown where they work.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ForumPostEntity
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy

// The values the cloud copy of a post accepts for its category, severity and status.
private val forumCategories = listOf("BUG" to "Bug", "ERROR" to "Error", "SUGGESTION" to "Sugerencia", "OPINION" to "Opinión")
/**
 * Severity codes from this list are the chips in the form; the form starts on MEDIUM, so that chip
 * is selected when the dialog opens.
 */
private val forumSeverities = listOf("LOW" to "Baja", "MEDIUM" to "Media", "HIGH" to "Alta", "CRITICAL" to "Crítica")
/**
 * Each card uses this list twice: to turn a post's status code into its label, and as the status
 * chips in the director's reply row.
 */
private val forumStatuses = listOf("OPEN" to "Abierto", "IN_REVIEW" to "En revisión", "RESOLVED" to "Resuelto", "DISMISSED" to "Descartado")

/**
 * FlowRow needs this opt-in, both here and in ForumPostCard.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedbackForumDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Captured once so the Toast calls inside the click and view model callbacks have a context to
    // show on.
    val context = LocalContext.current
    // Every new list from the view model recomposes the dialog, so new posts, votes and replies
    // appear without a manual refresh.
    val posts by viewModel.allForumPosts.collectAsState()
    // Comes from its own flow rather than from counting posts here, and is shown only in the title
    // badge.
    val openCount by viewModel.openForumPostsCount.collectAsState()
    val account by viewModel.currentAccount.collectAsState()
    // Worked out again on each recomposition from the collected account, so a change of account
    // shows or hides the moderation rows on every card.
    val isDirector = viewModel.isDirectorAdminSession(account)

    // The form starts with the BUG and MEDIUM codes from the lists above, so exactly one chip in
    // each row is selected from the first frame.
    var category by remember { mutableStateOf("BUG") }
    var severity by remember { mutableStateOf("MEDIUM") }
    // May stay empty, because it is the only optional field; on submit a blank value is replaced
    // by "General".
    var appArea by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_feedback_forum"),
        title = {
            Column {
                // weight(1f) gives the title all the width the badge does not need, which pushes
                // the open-reports badge to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("forum_title"), fontWeight = FontWeight.Bold, color = soluNavy, modifier = Modifier.weight(1f))
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE0F2FE)) {
                        Text(
                            "$openCount ${tr("badge_open_reports")}",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = soluBlue
                        )
                    }
                }
                Text(tr("forum_subtitle"), style = MaterialTheme.typography.labelMedium)
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Nueva publicación", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Single choice: each click replaces category, so only the chip whose code equals
                // it is selected, and FlowRow wraps the chips when the dialog is narrow.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    forumCategories.forEach { (value, label) ->
                        FilterChip(selected = category == value, onClick = { category = value }, label = { Text(label) })
                    }
                }
                // Same single-choice pattern as the categories, writing into severity.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    forumSeverities.forEach { (value, label) ->
                        FilterChip(selected = severity == value, onClick = { severity = value }, label = { Text(label) })
                    }
                }
                OutlinedTextField(
                    value = appArea,
                    onValueChange = { appArea = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_forum_area"),
                    label = { Text("Zona de la app (p. ej. Radar, Chat)") },
                    singleLine = true
                )
                // Required, but it is only checked when Publicar is pressed, not while typing.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_forum_title"),
                    label = { Text("Título *") },
                    singleLine = true
                )
                // No singleLine, so the field grows with its text, and heightIn keeps at least
                // 90dp of room for a multi-line description.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp).testTag("input_forum_description"),
                    label = { Text("Descripción *") }
                )
                // Checks the fields before it calls the view model. isBlank also rejects input
                // made only of spaces, so "   " counts as empty.
                Button(
                    onClick = {
                        if (title.isBlank() || description.isBlank()) {
                            Toast.makeText(context, "Escribe un título y una descripción.", Toast.LENGTH_SHORT).show()
                        } else {
                            // Title and description are trimmed and the area falls back to
                            // "General"; an area such as " Radar " is not trimmed, so it is sent
                            // with its spaces.
                            viewModel.submitForumPost(category, severity, appArea.ifBlank { "General" }, title.trim(), description.trim()) { ok, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                // Text fields are cleared only on success, so a failed post keeps
                                // what the user wrote. Category and severity are never reset, so
                                // the next post reuses them.
                                if (ok) {
                                    title = ""
                                    description = ""
                                    appArea = ""
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("btn_forum_submit"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                ) { Text("Publicar") }

                HorizontalDivider()
                // With an empty list, this message is the only thing under the divider, because
                // the forEach below draws nothing.
                if (posts.isEmpty()) {
                    Text("Todavía no hay publicaciones.", style = MaterialTheme.typography.bodySmall)
                }
                // Sorted copy built on each recomposition, by upvotes descending and then by
                // larger createdAt first. Example: votes 2, 5, 5 show the two 5s first, in
                // createdAt order, then the 2.
                posts.sortedWith(compareByDescending<ForumPostEntity> { it.upvotes }.thenByDescending { it.createdAt }).forEach { post ->
                    ForumPostCard(post = post, isDirector = isDirector, viewModel = viewModel)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("close"), color = soluNavy) }
        }
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ForumPostCard(post: ForumPostEntity, isDirector: Boolean, viewModel: MainViewModel) {
    val context = LocalContext.current
    // Keyed by post.id because the cards sit in a plain forEach: when a vote re-sorts the list, a
    // slot that now shows another post starts fresh instead of keeping the previous post's reply
    // draft. The status is copied only once, so a later status change on the same post does not
    // move the chip.
    var replyStatus by remember(post.id) { mutableStateOf(post.status) }
    var replyText by remember(post.id) { mutableStateOf("") }
    // An unknown code falls back to the raw code, so a category "QUESTION" is shown as "QUESTION",
    // not as an empty label.
    val categoryLabel = forumCategories.find { it.first == post.category }?.second ?: post.category
    val statusLabel = forumStatuses.find { it.first == post.status }?.second ?: post.status

    Card(
        modifier = Modifier.fillMaxWidth().testTag("forum_post_${post.id}"),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("$categoryLabel • ${post.appArea} • $statusLabel", style = MaterialTheme.typography.labelSmall, color = soluBlue)
            Text(post.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            Text(post.description, style = MaterialTheme.typography.bodySmall)
            // Shows the post id beside the author, the same id used in this card's test tags.
            Text("${post.authorName} • ${post.id}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF94A3B8))
            // The green reply box appears only when adminReply is not null, with "Administración"
            // as the author when none is stored.
            post.adminReply?.let { reply ->
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFDCFCE7)) {
                    Text(
                        "${post.adminReplyAuthor ?: "Administración"}: $reply",
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count shown comes from post.upvotes, so it changes only when the posts flow
                // sends the updated post. The card may then move up in the sorted list.
                OutlinedButton(
                    onClick = { viewModel.upvoteForumPost(post.id) },
                    modifier = Modifier.testTag("btn_forum_upvote_${post.id}")
                ) {
                    Icon(Icons.Default.ThumbUp, contentDescription = "Votar")
                    Spacer(Modifier.width(6.dp))
                    Text("${post.upvotes}")
                }
            }
            if (isDirector) {
                HorizontalDivider()
                // Picking a status here only changes local state; nothing is sent until Responder
                // is pressed.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    forumStatuses.forEach { (value, label) ->
                        FilterChip(selected = replyStatus == value, onClick = { replyStatus = value }, label = { Text(label) })
                    }
                }
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { replyText = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_forum_reply_${post.id}"),
                    label = { Text("Respuesta oficial") }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the chosen status and the trimmed reply together. Because the button
                    // is disabled while the reply is blank, a status cannot be changed without a
                    // reply. The reply text is not cleared afterwards.
                    Button(
                        onClick = {
                            viewModel.replyToForumPost(post.id, replyStatus, replyText.trim()) { _, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = replyText.isNotBlank(),
                        modifier = Modifier.testTag("btn_forum_reply_${post.id}"),
                        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                    ) { Text("Responder") }
                    // Calls the view model straight away, with no confirmation step and no
                    // callback, so this code shows no toast for it.
                    TextButton(
                        onClick = { viewModel.deleteForumPost(post.id) },
                        modifier = Modifier.testTag("btn_forum_delete_${post.id}")
                    ) { Text("Eliminar", color = Color(0xFFDC2626)) }
                }
            }
        }
    }
}
