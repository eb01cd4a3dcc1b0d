/*
 * Asks the view model to release the escrow for a quote's id. It passes a toast callback that
 * reports the resulting message.
 */
package com.example.ui.b2c

import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel

internal class ReleaseEscrowHandler(
    private val viewModel: MainViewModel,
    private val context: android.content.Context
) : (QuoteEntity) -> Unit {
    override fun invoke(quote: QuoteEntity) {
        viewModel.releaseEscrowToPro(quote.id, ReleaseEscrowToastHandler(context))
    }
}
