/*
 * Pushes an accepted quote to the remote platform: it marks the quote accepted and sets its
 * request and marketplace status to IN_PROGRESS, then re-reads the quote locally to sync its
 * lifecycle.
 */
package com.example.ui

import com.example.data.local.QuoteEntity

internal class DepositEscrowWork(
    private val viewModel: MainViewModel,
    private val quoteId: String,
    private val quote: QuoteEntity
) {
    suspend fun invoke() {
        viewModel.firestorePlatformSync.syncQuoteAccepted(quoteId)
        viewModel.firestorePlatformSync.syncRequestAndMarketplaceStatus(quote.requestId, "IN_PROGRESS")
        val q = viewModel.repository.getQuoteById(quoteId)
        // A quote missing locally skips the lifecycle sync silently.
        if (q != null) {
            viewModel.cloudSyncRepository.syncQuoteLifecycle(q, viewModel.isDirectorAdminSession())
        }
    }
}
