/*
 * Performs the same lookup from raw latitude and longitude, delegating to
 * LocationHelper.reverseGeocodeSafe and returning its string pair as is.
 */
package com.example.data.location

import android.content.Context

/**
 * Nom de zone reel a partir de coordonnees, par geocodage inverse via LocationHelper.
 */
suspend fun resolveRealZoneName(context: Context, lat: Double, lon: Double): Pair<String, String?>? {
    return com.example.data.location.LocationHelper.reverseGeocodeSafe(context, lat, lon)
}
