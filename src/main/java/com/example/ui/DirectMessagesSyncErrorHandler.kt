/*
 * CancellationException is rethrown to keep coroutine cancellation working; any other throwable
 * returns normally without emitting anything.
 */
package com.example.ui

import com.example.data.remote.CloudDirectChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<CloudDirectChatMessage>>.handleDirectMessagesSyncError(e: Throwable) {
    if (e is CancellationException) throw e
    // Other errors are silently ignored
}
