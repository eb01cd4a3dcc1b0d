/*
 * Context extension that fetches the current location on the IO dispatcher, keeping the helper's
 * work off the caller's thread.
 */
package com.example.ui

import android.content.Context

import com.example.data.location.UserLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Context.gpsLocationWithContext(): UserLocation? = withContext(Dispatchers.IO) {
    com.example.data.location.LocationHelper.getCurrentLocation(this@gpsLocationWithContext)
}
