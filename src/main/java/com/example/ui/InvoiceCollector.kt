/*
 * Passes every emitted batch of cloud invoices, even an empty one, straight to the repository
 * merge.
 */
package com.example.ui

import com.example.data.remote.CloudInvoice
import kotlinx.coroutines.flow.FlowCollector

class InvoiceCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudInvoice>> {
    override suspend fun emit(value: List<CloudInvoice>) {
        viewModel.repository.mergeCloudInvoices(value)
    }
}
