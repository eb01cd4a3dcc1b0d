/*
 * Handler shaped like a flow catch step for maintenance lock states. It emits nothing, so a failed
 * flow ends without a value.
 */
package com.example.ui

import com.example.data.preferences.AppMaintenanceLockState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AppMaintenanceLockFlowCatch {
    // Cancellation is passed on; any other flow error is swallowed.
    suspend operator fun invoke(collector: FlowCollector<AppMaintenanceLockState>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
