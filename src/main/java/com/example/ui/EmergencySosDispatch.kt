/*
 * Sends a newly created service request to cloud sync twice: first as a service request, then as a
 * marketplace request.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity

internal class EmergencySosDispatch(
    private val viewModel: MainViewModel,
    private val createdReq: ServiceRequestEntity
) {
    suspend fun invoke() {
        viewModel.cloudSyncRepository.syncServiceRequest(createdReq)
        viewModel.cloudSyncRepository.syncMarketplaceRequest(createdReq)
    }
}
