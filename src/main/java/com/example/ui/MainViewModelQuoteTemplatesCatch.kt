/*
 * Catch handler for the quote templates flow: any error except cancellation is dropped without
 * emitting, so the flow completes with no further lists.
 */
package com.example.ui

import com.example.data.remote.CloudQuoteTemplate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelQuoteTemplatesCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudQuoteTemplate>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
