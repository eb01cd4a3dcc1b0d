/*
 * Parses the image URI string and hands it, with the application context, to the connector that
 * prepares a bitmap for AI.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.example.data.remote.ExternalServiceConnectors

suspend fun MainViewModel.prepareSoluBotBitmap(imageUri: String): Bitmap? {
    val app: Context = getApplication<Application>()
    return ExternalServiceConnectors.prepareBitmap1024ForAi(app, Uri.parse(imageUri))
}
