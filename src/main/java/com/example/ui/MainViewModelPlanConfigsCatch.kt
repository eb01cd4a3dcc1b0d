/*
 * Used as the plan configs flow's catch step: cancellation is rethrown, every other throwable is
 * absorbed and collection finishes without more values.
 */
package com.example.ui

import com.example.data.remote.CloudPlanConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelPlanConfigsCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudPlanConfig>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
