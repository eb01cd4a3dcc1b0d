/*
 * Syncs the given invoice as is, so the caller must apply any edits beforehand.
 */
package com.example.ui

import com.example.data.local.InvoiceEntity

@Suppress("FunctionName")
suspend fun MainViewModel.notifyTaxRegimeUpdated(updated: InvoiceEntity) {
    cloudSyncRepository.syncCloudInvoice(updated)
}
