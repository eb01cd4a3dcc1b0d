/*
 * Handler shaped like a flow catch step for admin broadcast messages. It emits nothing, so a
 * failed flow ends without a value.
 */
package com.example.ui

import com.example.data.preferences.AdminBroadcastMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AdminBroadcastFlowCatch {
    // Cancellation is passed on; any other flow error is swallowed.
    suspend operator fun invoke(collector: FlowCollector<AdminBroadcastMessage>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
