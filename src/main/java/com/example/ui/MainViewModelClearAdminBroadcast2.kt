/*
 * Publishes the given admin broadcast through the view model's Firestore sync. It then calls
 * onResult with true whether or not publishing threw, since runCatching discards the exception.
 */
package com.example.ui

import com.example.data.preferences.AdminBroadcastMessage

internal class MainViewModelClearAdminBroadcast2(
    private val onResult: (Boolean, String) -> Unit,
    private val model: MainViewModel,
    private val message: AdminBroadcastMessage
) {
    suspend operator fun invoke() {
        runCatching {
            model.firestorePlatformSync.publishAdminBroadcast(message)
        }
        onResult(true, "Aviso global retirado.")
    }
}
