/*
 * Syncs the paid subscription invoice first, then pushes the stored pro settings to the platform.
 */
package com.example.ui

import com.example.data.local.InvoiceEntity

suspend fun MainViewModel.payMonthlySubscriptionImpl(invoice: InvoiceEntity) {
    cloudSyncRepository.syncCloudInvoice(invoice)
    val currentProSettings = repository.getProSettingsOnce()
    // With no stored pro settings, only the invoice sync happens.
    if (currentProSettings != null) {
        firestorePlatformSync.syncProSettings(currentProSettings)
    }
}
