/*
 * Catch-style handler for the cloud service request flow that rethrows cancellation and ignores
 * all other errors silently.
 */
package com.example.ui

import com.example.data.remote.CloudServiceRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudServiceRequest>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
