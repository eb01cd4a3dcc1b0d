/*
 * Signs out by stopping realtime sync and closing the cloud session under NonCancellable, then
 * clears stored social credentials.
 */
package com.example.ui

import android.app.Application
import com.example.ui.auth.SocialAuthManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.closeCloudSession(app: Application) {
    withContext(NonCancellable) {
        stopCloudRealtimeSync()
        cloudSyncRepository.signOutCleanly()
    }

    SocialAuthManager.clearCredentialState(app)
}
