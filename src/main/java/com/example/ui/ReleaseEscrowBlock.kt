/*
 * Pushes to cloud sync the first invoice whose requestId matches the quote's. If no invoice
 * matches, nothing is synced.
 */
package com.example.ui

import com.example.data.local.QuoteEntity

internal class ReleaseEscrowBlock(
    private val viewModel: MainViewModel,
    private val quote: QuoteEntity,
) {
    suspend fun execute() {
        viewModel.repository.getInvoicesOnce()
            .firstOrNull { invoice -> invoice.requestId == quote.requestId }
            ?.let { syncedInvoice -> viewModel.cloudSyncRepository.syncCloudInvoice(syncedInvoice) }
    }
}
