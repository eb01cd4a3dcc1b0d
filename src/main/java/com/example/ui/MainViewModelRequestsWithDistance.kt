/*
 * Pairs service requests with their distance from the user's location, optionally projecting demo
 * requests near that location first, then keeps only those within the coverage radius, nearest
 * first.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation

/**
 * Applies optional demo-anchor projection, coarse km distance, coverage radius, and distance sort.
 */
internal fun requestsWithDistance(
    rawReqs: List<ServiceRequestEntity>,
    loc: UserLocation,
    maxCoverage: Double,
    demoEnabled: Boolean,
): List<Pair<ServiceRequestEntity, Double>> {
    val reqs =
        if (demoEnabled) {
            LocationHelper.projectDemoRequestsNearAnchor(rawReqs, loc)
        } else {
            rawReqs
        }
    return reqs
        .map { req ->
            val dRaw =
                LocationHelper.calculateDistanceKm(
                    loc.latitude,
                    loc.longitude,
                    req.latitude,
                    req.longitude,
                )
            // Rounds to one decimal before the filter, so a raw 10.04 km becomes 10.0 and passes a
            // 10.0 km coverage limit.
            var d = Math.round(dRaw * 10.0) / 10.0
            req to d
        }
        .filter { it.second <= maxCoverage }
        .sortedBy { it.second }
}
