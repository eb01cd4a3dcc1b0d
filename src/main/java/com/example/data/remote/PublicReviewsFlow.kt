/*
 * Exposes an untyped snapshot flow as a flow of review lists and leaves the conversion to
 * PublicReviewsFlowCollector.
 */
package com.example.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream query snapshot to the list of reviews it holds
class PublicReviewsFlow(private val upstream: Flow<Any?>) : Flow<List<CloudReview>> {
    override suspend fun collect(collector: FlowCollector<List<CloudReview>>) {
        // Each collect call starts its own upstream collection and emits one list per upstream
        // value.
        upstream.collect(PublicReviewsFlowCollector<Any?>(collector))
    }
}
