/*
 * Syncs callout fee settings by reusing the one-shot pro settings upload.
 */
package com.example.ui

internal suspend fun MainViewModel.syncCalloutFeeSettings() {
    syncProSettingsOnce()
}
