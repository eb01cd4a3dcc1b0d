/*
 * The photo and video attachments block of the request and job-report sheets: a title and hint,
 * a button that opens the system photo/video picker, one row per attached item with a remove
 * button, and, in demo mode, sample items that can be added with one tap. The list belongs to the
 * caller; this block only reads it and reports adds and removes as URI strings.
 */
package com.example.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MediaPickerSection(
    mediaUris: List<String>,
    onAddMedia: (String) -> Unit,
    onRemoveMedia: (String) -> Unit,
    title: String,
    subtitle: String,
    showSamples: Boolean = false,
    sampleItems: List<Pair<String, String>> = emptyList()
) {
    // The system picker returns content URIs; each one is handed to the caller as a string, and
    // the caller's own duplicate check decides whether it is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        uris.forEach { onAddMedia(it.toString()) }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = SoluNavy)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_pick_media"),
            border = BorderStroke(1.dp, SoluBlue),
            shape = RoundedCornerShape(10.dp)
        ) {
            Icon(Icons.Default.AddAPhoto, contentDescription = null, tint = SoluBlue, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Añadir fotos o vídeos (${mediaUris.size})", color = SoluBlue)
        }
        mediaUris.forEach { uri ->
            // A "#video" marker or a video extension marks a clip; anything else is a photo.
            val isVideo = uri.contains("video", ignoreCase = true) || uri.endsWith(".mp4", ignoreCase = true)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(if (isVideo) Icons.Default.Videocam else Icons.Default.Image, contentDescription = null, tint = SoluNavy, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = uri.substringAfterLast('/').substringBefore('?').ifBlank { uri },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { onRemoveMedia(uri) }) {
                    Icon(Icons.Default.Close, contentDescription = "Quitar adjunto", modifier = Modifier.size(18.dp))
                }
            }
        }
        if (showSamples && sampleItems.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            // Each sample is a caption and a URL; tapping it adds the URL like a picked item.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                sampleItems.forEach { (caption, url) ->
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        TextButton(onClick = { onAddMedia(url) }) {
                            Text("+ $caption", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
