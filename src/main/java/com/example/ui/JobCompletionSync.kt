/*
 * Marks a job finished in the cloud by setting its request and marketplace status to COMPLETED,
 * then syncing the quote lifecycle. The second step runs only if the first returns normally.
 */
package com.example.ui

import com.example.data.local.QuoteEntity

class JobCompletionSync(private val model: MainViewModel, private val quote: QuoteEntity) {
    suspend fun run() {
        model.firestorePlatformSync.syncRequestAndMarketplaceStatus(quote.requestId, "COMPLETED")
        model.cloudSyncRepository.syncQuoteLifecycle(quote, model.isDirectorAdminSession())
    }
}
