/*
 * Marks a request completed by syncing its request and marketplace status together.
 */
package com.example.ui

suspend fun MainViewModel.markCompletedImpl(requestId: String) {
    firestorePlatformSync.syncRequestAndMarketplaceStatus(requestId, "COMPLETED")
}
