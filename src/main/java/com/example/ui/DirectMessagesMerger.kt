/*
 * Terminal collector handing each list of cloud direct chat messages to the repository's merge
 * call, once per emission.
 */
package com.example.ui

import com.example.data.remote.CloudDirectChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class DirectMessagesMerger(private val viewModel: MainViewModel) :
    FlowCollector<List<CloudDirectChatMessage>> {
    override suspend fun emit(value: List<CloudDirectChatMessage>) {
        viewModel.repository.mergeCloudDirectMessages(value)
    }
}
