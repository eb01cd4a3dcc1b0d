/*
 * Starts five independent coroutines in the given scope: restoring the stored session, loading
 * the legal company config, cloud realtime sync for a signed-in user, an integrations status
 * refresh, and a single fetch of the admin broadcast and maintenance lock. All run concurrently,
 * so none waits on another.
 */
package com.example.ui

import android.app.Application

import com.example.data.preferences.AppPreferencesManager
import com.example.util.LegalConfigManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainViewModelStartupBlock(
    private val app: Application,
    private val model: MainViewModel,
) {
    operator fun invoke(scope: CoroutineScope) {
        scope.launch {
            model.restoreSession(AppPreferencesManager.loadActiveSession(app), app)
        }
        scope.launch {
            // runCatching keeps any failure inside this coroutine instead of passing it to the
            // scope.
            runCatching {
                val c = LegalConfigManager.fetchConfigFromCloud(app)
                if (c != null) model._legalCompanyConfig.value = c
            }
        }
        scope.launch {
            runCatching {
                val u = model.cloudSyncRepository.currentUid()
                if (!u.isNullOrBlank()) model.startCloudRealtimeSync(u)
            }
        }
        scope.launch {
            runCatching {
                model.refreshIntegrationsStatus()
            }
        }
        scope.launch {
            runCatching {
                val (message, state) = model.firestorePlatformSync.fetchPlatformControlsOnce()
                message?.let { model.handleIncomingAdminBroadcast(it) }
                state?.let { model.handleIncomingMaintenanceLock(it) }
            }
        }
    }
}
