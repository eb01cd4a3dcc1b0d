/*
 * Hands each emitted batch of cloud service requests, empty batches included, to the repository's
 * user request merge.
 */
package com.example.ui

import com.example.data.remote.CloudServiceRequest
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudServiceRequest>> {
    override suspend fun emit(value: List<CloudServiceRequest>) {
        viewModel.repository.mergeCloudUserRequests(value)
    }
}
