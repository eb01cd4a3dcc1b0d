/*
 * Forwards each quote it receives to the view model's digital signature dialog.
 */
package com.example.ui.b2c

import com.example.data.local.QuoteEntity
import com.example.ui.MainViewModel

internal class OpenSignatureHandler(
    private val viewModel: MainViewModel
) : (QuoteEntity) -> Unit {
    override fun invoke(quote: QuoteEntity) {
        viewModel.openDigitalSignatureDialog(quote)
    }
}
