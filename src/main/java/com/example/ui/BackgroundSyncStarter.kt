/*
 * Makes sure the background engine is running for the application, and swallows any exception so
 * the caller continues.
 */
package com.example.ui

import android.app.Application

import com.example.background.SoluhogarBackgroundEngine

internal class BackgroundSyncStarter(private val appCtx: Application) {
    suspend fun invoke() {
        runCatching { SoluhogarBackgroundEngine.ensureRunning(appCtx, true) }
    }
}
