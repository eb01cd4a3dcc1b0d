/*
 * Turns an untyped upstream flow into a flow of marketplace request lists. Each collect call wraps
 * the caller's collector in a MarketplaceRequestsCollector, which converts every emitted snapshot.
 */
package com.example.data.remote

/**
 * Marketplace requests flow operator mapping.
 */
class MarketplaceRequestsFlow(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : kotlinx.coroutines.flow.Flow<List<CloudMarketplaceRequest>> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<CloudMarketplaceRequest>>) {
        flow.collect(
            com.example.data.remote.MarketplaceRequestsCollector(
                collector
            )
        )
    }
}
