/*
 * Suspends until the location helper returns the device's current position as a UserLocation.
 */
package com.example.ui

import android.content.Context

import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation

suspend fun gpsCurrentLocation(context: Context): UserLocation? {
    return LocationHelper.getCurrentLocation(context)
}
