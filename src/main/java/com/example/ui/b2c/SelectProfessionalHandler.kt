/*
 * Selects a quote's professional through the view model, using that quote's professional id and
 * name.
 */
package com.example.ui.b2c

import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class SelectProfessionalHandler(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity
) : (QuoteEntity) -> Unit {
    override fun invoke(quote: QuoteEntity) {
        // The category comes from the bound request, so every quote of one request selects under
        // the same category.
        viewModel.selectProfessionalById(quote.proId, quote.proName, request.category)
    }
}
