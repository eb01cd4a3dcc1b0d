/*
 * Records a pro's arrival by syncing the quote's transit state as ARRIVED.
 */
package com.example.ui

suspend fun MainViewModel.markProArrivedImpl(quoteId: String) {
    cloudSyncRepository.syncQuoteTransit(quoteId, "ARRIVED")
}
