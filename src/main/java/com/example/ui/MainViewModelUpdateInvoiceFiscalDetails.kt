/*
 * Passes the caller's already-updated invoice unchanged to cloudSyncRepository for syncing.
 */
package com.example.ui

import com.example.data.local.InvoiceEntity

@Suppress("FunctionName")
suspend fun MainViewModel.notifyFiscalInvoiceUpdated(updated: InvoiceEntity) {
    cloudSyncRepository.syncCloudInvoice(updated)
}
