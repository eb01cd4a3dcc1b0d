/*
 * Binds one invoice into a no-argument callback that passes it to viewModel.viewInvoice.
 */
package com.example.ui.b2b

import com.example.data.local.InvoiceEntity
import com.example.ui.MainViewModel

internal class ViewInvoiceAction(
    private val viewModel: MainViewModel,
    private val invoice: InvoiceEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.viewInvoice(invoice)
    }
}
