/*
 * Catch-style handler for the cloud invoice flow that rethrows cancellation and ignores other
 * errors without emitting.
 */
package com.example.ui

import com.example.data.remote.CloudInvoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class InvoiceErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudInvoice>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
