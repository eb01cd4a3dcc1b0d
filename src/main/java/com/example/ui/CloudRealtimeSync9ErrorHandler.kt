/*
 * Handles errors thrown by the realtime cloud quote flow, given its collector and the error.
 */
package com.example.ui

import com.example.data.remote.CloudQuote
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

class CloudRealtimeSync9ErrorHandler {
    // Rethrows cancellation; any other error from the realtime flow is swallowed.
    suspend operator fun invoke(collector: FlowCollector<List<CloudQuote>>, e: Throwable) {
        // Rethrowing lets cancellation of the collecting coroutine keep propagating instead of
        // stopping here.
        if (e is CancellationException) throw e
    }
}
