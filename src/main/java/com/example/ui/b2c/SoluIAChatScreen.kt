/*
 * The SoluBot tab: a chat with the AI assistant that diagnoses a home fault from text and an
 * optional photo. Messages come from the view model's chatMessages; a reply with a diagnosis shows
 * its category, urgency and price range and can open the request sheet pre-filled with it. The
 * aiChatState flow drives the loading card and the error card with retry.
 */
package com.example.ui.b2c

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SoluAIChatMessage
import com.example.data.remote.SoluBotUiState
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy

@Composable
fun SoluIAChatScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val singletons = SoluIAChatScreenSlots
    val messages by viewModel.chatMessages.collectAsState()
    val state by viewModel.aiChatState.collectAsState()
    val pendingImage by viewModel.pendingAiImageUri.collectAsState()
    var input by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) viewModel.setPendingAiImageUri(uri.toString())
    }
    LaunchedEffect(messages.size, state) { listState.animateScrollToItem(maxOf(0, messages.size - 1)) }

    Column(modifier = modifier.fillMaxSize().testTag("solubot_screen")) {
        singletons.solubotHeader()
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(messages, key = { it.id }) { msg -> SoluBotMessage(msg, onCreateRequest = { viewModel.openCreateRequest(it) }) }
            when (val s = state) {
                is SoluBotUiState.Loading -> item(content = singletons.loadingIndicatorItem)
                is SoluBotUiState.Error -> item {
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFEF2F2), modifier = Modifier.fillMaxWidth().testTag("solubot_error")) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(s.message, color = Color(0xFFB91C1C), style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { viewModel.retryLastAiMessage() }, colors = ButtonDefaults.buttonColors(containerColor = SoluNavy), content = singletons.retryButtonContent)
                                OutlinedButton(onClick = { viewModel.dismissAiError() }, content = singletons.closeButtonContent)
                            }
                        }
                    }
                }
                else -> Unit
            }
        }
        pendingImage?.let { uri ->
            Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📷 Foto adjunta: ${uri.substringAfterLast('/')}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                IconButton(onClick = { viewModel.clearPendingAiImageUri() }, content = singletons.removePhotoIcon)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.testTag("btn_solubot_attach"),
                content = singletons.attachPhotoIcon
            )
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).testTag("input_solubot"),
                placeholder = singletons.messageInputPlaceholder,
                shape = RoundedCornerShape(20.dp),
                maxLines = 4
            )
            IconButton(
                onClick = {
                    viewModel.sendChatMessage(input)
                    input = ""
                },
                // A photo alone is enough: the view model then asks for a diagnosis of it.
                enabled = input.isNotBlank() || pendingImage != null,
                modifier = Modifier.padding(start = 6.dp).size(44.dp).clip(CircleShape).background(SoluNavy).testTag("btn_solubot_send"),
                content = singletons.sendIcon
            )
        }
    }
}

/**
 * One chat turn; the assistant's turns with a diagnosis add its card and the request button.
 */
@Composable
private fun SoluBotMessage(msg: SoluAIChatMessage, onCreateRequest: (com.example.data.model.DiagnosticResult) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (msg.isUser) Alignment.End else Alignment.Start) {
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(14.dp),
            color = if (msg.isUser) SoluNavy else MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                msg.imageUri?.let { Text("📷 ${it.substringAfterLast('/')}", color = if (msg.isUser) Color(0xFFCBD5E1) else SoluNavy, style = MaterialTheme.typography.labelSmall) }
                Text(msg.message, color = if (msg.isUser) Color.White else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            }
        }
        msg.diagnosticData?.let { diagnosis ->
            Surface(
                modifier = Modifier.widthIn(max = 320.dp).padding(top = 4.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFF0FDF4)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text("🔧 ${diagnosis.suggestedTitle}", fontWeight = FontWeight.Bold, color = SoluNavy)
                    Text(
                        "${tr("cat_${diagnosis.category.id}")} • ${diagnosis.recommendedUrgency.label} • ${diagnosis.estimatedCostMin}€-${diagnosis.estimatedCostMax}€",
                        style = MaterialTheme.typography.labelMedium,
                        color = SoluGreen
                    )
                    Text(diagnosis.problemSummary, style = MaterialTheme.typography.bodySmall)
                    diagnosis.urgentSafetyTip?.let { Text("⚠️ $it", style = MaterialTheme.typography.bodySmall, color = Color(0xFFB45309)) }
                    Button(
                        onClick = { onCreateRequest(diagnosis) },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SoluGreen),
                        content = SoluIAChatScreenSlots.createRequestButtonContent
                    )
                }
            }
        }
    }
}
