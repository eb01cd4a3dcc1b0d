/*
 * Opening an invoice pushes the created invoice to the cloud through syncCloudInvoice.
 */
package com.example.ui

import com.example.data.local.InvoiceEntity

suspend fun MainViewModel.openInvoiceImpl(created: InvoiceEntity) {
    cloudSyncRepository.syncCloudInvoice(created)
}
