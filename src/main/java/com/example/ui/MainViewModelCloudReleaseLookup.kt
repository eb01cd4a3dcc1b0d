/*
 * Wraps the Firestore latest-release check as a callable bound to a Context, yielding null when no
 * release is found.
 */
package com.example.ui

import android.content.Context
import com.example.util.AppUpdateManager
import com.example.util.RemoteAppReleaseInfo

internal class MainViewModelCloudReleaseLookup(private val context: Context) {
    suspend operator fun invoke(): RemoteAppReleaseInfo? =
        AppUpdateManager.checkFirestoreLatestRelease(context)
}
