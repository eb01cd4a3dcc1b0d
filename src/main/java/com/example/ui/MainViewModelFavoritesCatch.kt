/*
 * Ends the favorites flow quietly on failure; the imported exception type also covers coroutine
 * cancellation, which is an alias of it.
 */
package com.example.ui

import com.example.data.remote.CloudFavorite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelFavoritesCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudFavorite>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
