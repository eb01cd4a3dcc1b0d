/*
 * Binds one service request to a quote-id callback, so invoking it accepts that quote for the
 * bound request.
 */
package com.example.ui.b2c

import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class AcceptQuoteHandler(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity
) : (String) -> Unit {
    override fun invoke(quoteId: String) {
        // The request id comes from the request stored at construction, not from the caller.
        viewModel.acceptQuote(request.id, quoteId)
    }
}
