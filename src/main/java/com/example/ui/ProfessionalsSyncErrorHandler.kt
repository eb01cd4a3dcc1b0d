/*
 * Rethrows cancellation so the surrounding coroutine still cancels; any other throwable is
 * swallowed and nothing is emitted.
 */
package com.example.ui

import com.example.data.remote.CloudProfessionalProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<CloudProfessionalProfile>>.handleProfessionalsSyncError(e: Throwable) {
    if (e is CancellationException) throw e
    // Other errors are silently ignored
}
