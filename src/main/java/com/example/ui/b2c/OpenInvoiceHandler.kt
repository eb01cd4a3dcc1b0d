/*
 * No-argument action that opens the invoice for the bound request by passing its id to the view
 * model.
 */
package com.example.ui.b2c

import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class OpenInvoiceHandler(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.openInvoiceForRequest(request.id)
    }
}
