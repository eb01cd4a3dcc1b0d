/*
 * Runs an automatic update check. It loads the saved settings and asks Firestore for the latest
 * release within 4.5 seconds. Only if that yields nothing does it try a manifest URL within 4
 * seconds. A release found either way goes to the view model with its auto-install flag.
 */
package com.example.ui

import android.content.Context
import com.example.util.AppUpdateManager
import kotlinx.coroutines.withTimeoutOrNull

internal class MainViewModelCheckForAppUpdatesAutomatically(
    private val context: Context,
    private val model: MainViewModel
) {
    suspend operator fun invoke() {
        // Any exception is swallowed here, so a failed check never reaches the caller.
        runCatching {
            val settings = AppUpdateManager.loadAutoUpdateSettings(context)

            val firestoreRelease = withTimeoutOrNull(4_500L) {
                MainViewModelCloudReleaseLookup(context).invoke()
            }

            // Fall back to the default manifest when no custom URL is configured
            val customManifest = settings.customManifestUrl.trim().ifBlank { "https://www.updates.example/update-manifest.json" }
            // The default URL keeps customManifest non-blank, so this branch depends only on the
            // Firestore result.
            val customRelease = if (firestoreRelease == null && customManifest.isNotBlank()) {
                withTimeoutOrNull(4_000L) {
                    MainViewModelCustomReleaseLookup(customManifest).invoke()
                }
            } else {
                null
            }

            val remote = firestoreRelease ?: customRelease ?: return@runCatching
            model.handleDetectedRemoteRelease(context, remote, model._autoInstallUpdatesEnabled.value)
        }
    }
}
