/*
 * Pushes a newly created request to cloud sync, then to the marketplace, in that order.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity

internal suspend fun MainViewModel.runNewRequestSync(createdReq: ServiceRequestEntity) {
    cloudSyncRepository.syncServiceRequest(createdReq)
    cloudSyncRepository.syncMarketplaceRequest(createdReq)
}
