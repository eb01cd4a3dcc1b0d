/*
 * Publishes the given admin broadcast through the view model's Firestore sync. It then calls
 * onResult with true if publishing succeeded, or with false and the error message if it failed.
 */
package com.example.ui

import com.example.data.preferences.AdminBroadcastMessage

internal class PublishClosedAdminBroadcast(
    private val onResult: (Boolean, String) -> Unit,
    private val model: MainViewModel,
    private val message: AdminBroadcastMessage
) {
    suspend operator fun invoke() {
        runCatching {
            model.firestorePlatformSync.publishAdminBroadcast(message).getOrThrow()
        }.onSuccess {
            onResult(true, "Aviso global retirado.")
        }.onFailure {
            onResult(false, it.message ?: "No se pudo retirar el aviso global.")
        }
    }
}
