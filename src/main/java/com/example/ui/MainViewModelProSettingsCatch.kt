/*
 * Error handler for the nullable pro settings flow; non-cancellation errors return normally, so
 * the collector receives nothing further after a failure.
 */
package com.example.ui

import com.example.data.remote.CloudProSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelProSettingsCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<CloudProSettings?>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
