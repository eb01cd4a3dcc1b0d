/*
 * Receives each batch of cloud quotes from a realtime flow and passes it to the repository merge,
 * suspending until that returns.
 */
package com.example.ui

import com.example.data.remote.CloudQuote
import kotlinx.coroutines.flow.FlowCollector

class CloudRealtimeSync9Collector(private val model: MainViewModel) : FlowCollector<List<CloudQuote>> {
    override suspend fun emit(value: List<CloudQuote>) {
        model.repository.mergeCloudQuotes(value)
    }
}
