/*
 * Packs the favorite ids, the maximum distance and an optional location into one Triple, unchanged
 * and in that order.
 */
package com.example.ui

import com.example.data.location.UserLocation

internal class FavoriteDistanceLocationCombiner {
    fun combine(favIds: Set<String>, maxDist: Double, loc: UserLocation?): Triple<Set<String>, Double, UserLocation?> {
        return Triple(favIds, maxDist, loc)
    }
}
