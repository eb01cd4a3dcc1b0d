/*
 * Preview of an attached photo or video (previewMediaUrl). Pictures on the device (content:// or
 * file://) are decoded and shown; web addresses, including video links, open in the browser or
 * the matching app, since the app has no image loader of its own.
 */
package com.example.ui.components

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.util.PlatformActionHelper

@Composable
fun MediaPreviewDialog(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isVideo = url.contains("video", ignoreCase = true) || url.endsWith(".mp4", ignoreCase = true)
    // Only local pictures can be decoded here; a failed decode leaves the link view.
    val bitmap = remember(url) {
        if (isVideo || !(url.startsWith("content:") || url.startsWith("file:"))) null
        else runCatching { context.contentResolver.openInputStream(Uri.parse(url))?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("media_preview_dialog"),
        title = { Text(if (isVideo) "🎬 Vídeo adjunto" else "📷 Foto adjunta") },
        text = {
            Column {
                if (bitmap != null) {
                    Image(
                        bitmap.asImageBitmap(),
                        contentDescription = "Vista previa",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(url, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            if (bitmap == null) {
                Button(onClick = {
                    PlatformActionHelper.safeStartActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No hay ninguna app para abrir este archivo.")
                }) { Text("Abrir") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}
