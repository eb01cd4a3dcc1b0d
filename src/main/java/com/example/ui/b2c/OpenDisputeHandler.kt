/*
 * Forwards each quote it receives to the view model's dispute dialog; it keeps no other state.
 */
package com.example.ui.b2c

import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel

internal class OpenDisputeHandler(
    private val viewModel: MainViewModel
) : (QuoteEntity) -> Unit {
    override fun invoke(quote: QuoteEntity) {
        viewModel.openDisputeDialog(quote)
    }
}
