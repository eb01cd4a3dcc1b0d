/*
 * Reads the pro settings once and, if any exist, passes them to firestorePlatformSync.
 */
package com.example.ui

@Suppress("FunctionName")
suspend fun MainViewModel.notifyFiscalTaxRegimeUpdated() {
    repository.getProSettingsOnce()?.let { entity ->
        firestorePlatformSync.syncProSettings(entity)
    }
}
