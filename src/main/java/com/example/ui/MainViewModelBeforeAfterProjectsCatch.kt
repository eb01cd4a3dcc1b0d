/*
 * Handles errors from the before-after projects flow by returning normally for anything but
 * cancellation, so the flow ends without emitting more.
 */
package com.example.ui

import com.example.data.remote.CloudBeforeAfterProject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelBeforeAfterProjectsCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudBeforeAfterProject>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
