/*
 * Catch-style handler for the cloud marketplace request flow that rethrows cancellation and
 * ignores any other error without emitting.
 */
package com.example.ui

import com.example.data.remote.CloudMarketplaceRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class MarketplaceRequestErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudMarketplaceRequest>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
