/*
 * Fetches release info from a given manifest URL, turning a failed Result into null for callers.
 */
package com.example.ui

import com.example.util.AppUpdateManager
import com.example.util.RemoteAppReleaseInfo

internal class MainViewModelCustomReleaseLookup(private val manifestUrl: String) {
    suspend operator fun invoke(): RemoteAppReleaseInfo? =
        AppUpdateManager.fetchRemoteManifestFromUrl(manifestUrl).getOrNull()
}
