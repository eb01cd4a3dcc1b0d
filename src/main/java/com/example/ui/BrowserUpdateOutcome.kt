/*
 * Starts an update by passing the release's download URL to AppUpdateManager's browser download
 * and returning its install result unchanged.
 */
package com.example.ui

import android.content.Context
import com.example.util.AppUpdateManager
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateInstallResult

internal fun MainViewModel.browserUpdateOutcome(
    context: Context,
    release: RemoteAppReleaseInfo,
): UpdateInstallResult = AppUpdateManager.openDownloadInBrowser(context, release.downloadUrl)
