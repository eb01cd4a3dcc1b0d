/*
 * Opens a direct chat with a quote's professional. It takes the professional id, name and
 * subscription tier from the quote, and the client name, request id and title from the bound
 * request.
 */
package com.example.ui.b2c

import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class OpenDirectChatHandler(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity
) : (QuoteEntity) -> Unit {
    /**
     * Each quote can come from a different professional, but they all share one request context.
     */
    override fun invoke(quote: QuoteEntity) {
        // The third and last parameters keep their default values
        viewModel.openDirectChat(
            quote.proId, quote.proName,
            proTier = quote.getSubscriptionTier(),
            clientName = request.clientName,
            requestId = request.id,
            requestTitle = request.title
        )
    }
}
