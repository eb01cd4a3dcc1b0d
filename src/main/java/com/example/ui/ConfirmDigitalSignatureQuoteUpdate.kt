/*
 * Marks the quote accepted in the cloud, sets its request and marketplace status to ACCEPTED, and
 * then pushes the quote's lifecycle, in that order.
 */
package com.example.ui

import com.example.data.local.QuoteEntity

internal class ConfirmDigitalSignatureQuoteUpdate(
    private val viewModel: MainViewModel,
    private val quoteId: String,
    private val quote: QuoteEntity
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.syncQuoteAccepted(quoteId)
        viewModel.firestorePlatformSync.syncRequestAndMarketplaceStatus(quote.requestId, "ACCEPTED")
        // Reads the stored quote again after the two status calls; if no quote is found, the
        // lifecycle sync is skipped.
        val refreshedQuote = viewModel.repository.getQuoteById(quoteId)
        if (refreshedQuote != null) {
            viewModel.cloudSyncRepository.syncQuoteLifecycle(refreshedQuote, viewModel.isDirectorAdminSession())
        }
    }
}
