/*
 * Forwards every emitted batch of cloud marketplace requests, including an empty one, unchanged to
 * the repository's marketplace merge.
 */
package com.example.ui

import com.example.data.remote.CloudMarketplaceRequest
import kotlinx.coroutines.flow.FlowCollector

class MarketplaceRequestCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudMarketplaceRequest>> {
    override suspend fun emit(value: List<CloudMarketplaceRequest>) {
        viewModel.repository.mergeCloudMarketplaceRequests(value)
    }
}
