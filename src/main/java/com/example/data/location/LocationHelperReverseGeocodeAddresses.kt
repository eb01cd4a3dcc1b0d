/*
 * Fetches at most one address for a coordinate; any exception from the geocoder becomes null.
 */
package com.example.data.location

import android.location.Address
import android.location.Geocoder

internal fun reverseGeocodeAddresses(geocoder: Geocoder, lat: Double, lon: Double): List<Address>? =
    runCatching { geocoder.getFromLocation(lat, lon, 1) }.getOrNull()
