/*
 * Exposes an untyped upstream flow as lists of CloudQuote. Collect hands each upstream item to a
 * ClientQuotesCollector that wraps the caller's collector.
 */
package com.example.data.remote

/**
 * Client quotes flow operator mapping.
 */
class ClientQuotesFlow(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : kotlinx.coroutines.flow.Flow<List<CloudQuote>> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<CloudQuote>>) {
        flow.collect(
            com.example.data.remote.ClientQuotesCollector(
                collector
            )
        )
    }
}
