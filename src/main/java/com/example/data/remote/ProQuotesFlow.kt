/*
 * Does the same conversion through ProQuotesCollector, yielding a flow of CloudQuote lists from an
 * untyped upstream flow.
 */
package com.example.data.remote

/**
 * Pro quotes flow operator mapping.
 */
class ProQuotesFlow(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : kotlinx.coroutines.flow.Flow<List<CloudQuote>> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<CloudQuote>>) {
        flow.collect(
            com.example.data.remote.ProQuotesCollector(
                collector
            )
        )
    }
}
