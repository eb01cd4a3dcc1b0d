/*
 * Terminal collector passing each list of cloud reviews to the repository's merge call.
 */
package com.example.ui

import com.example.data.remote.CloudReview
import kotlinx.coroutines.flow.FlowCollector

internal class ReviewsMerger(private val viewModel: MainViewModel) :
    FlowCollector<List<CloudReview>> {
    override suspend fun emit(value: List<CloudReview>) {
        viewModel.repository.mergeCloudReviews(value)
    }
}
