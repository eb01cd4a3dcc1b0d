/*
 * Rethrows cancellation so coroutine cancellation still propagates; every other error returns
 * without emitting.
 */
package com.example.ui

import com.example.data.remote.CloudReview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<CloudReview>>.handleReviewsSyncError(e: Throwable) {
    if (e is CancellationException) throw e
    // Silencioso en caso de error
}
