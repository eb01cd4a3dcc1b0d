/*
 * Reverse-geocodes a resolved Location by passing its latitude and longitude to
 * LocationHelper.reverseGeocodeSafe and returning that pair unchanged.
 */
package com.example.data.location

import android.content.Context
import android.location.Location

/**
 * Obtient un nom de zone depuis des coordonnees.
 */
suspend fun geocodeCurrentLocation(context: Context, resolvedLocation: Location): Pair<String, String?>? {
    return com.example.data.location.LocationHelper.reverseGeocodeSafe(context, resolvedLocation.latitude, resolvedLocation.longitude)
}
