/*
 * Sends the repeated service request to cloud sync twice, first as a service request and then as a
 * marketplace request.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity

internal class RepeatServiceRequestBlock(
    private val viewModel: MainViewModel,
    private val newReq: ServiceRequestEntity,
) {
    suspend fun execute() {
        viewModel.cloudSyncRepository.syncServiceRequest(newReq)
        viewModel.cloudSyncRepository.syncMarketplaceRequest(newReq)
    }
}
