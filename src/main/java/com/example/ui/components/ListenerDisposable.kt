/*
 * Unregisters a listener from OfflineSyncManager when the Compose disposable effect that returned
 * this result leaves composition.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.example.data.offline.OfflineSyncManager

/**
 * Removes the given listener from [OfflineSyncManager] when disposed.
 */
internal class ListenerDisposable(private val listener: () -> Unit) : DisposableEffectResult {
    override fun dispose() = OfflineSyncManager.removeListener(listener)
}
