/*
 * Fetches the share configuration from the cloud; a null result or thrown error leaves the current
 * value unchanged.
 */
package com.example.ui

import android.app.Application

import com.example.util.AppShareManager

suspend fun MainViewModel.fetchShareConfig(app: Application) {
    runCatching {
        val c = AppShareManager.fetchConfigFromCloud(app)
        if (c != null) {
            _appShareConfig.value = c
        }
    }
}
