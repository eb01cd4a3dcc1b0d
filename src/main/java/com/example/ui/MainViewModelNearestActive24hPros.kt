/*
 * Bundles the pros list, user location and demo flag into a Triple and returns them as given, with
 * no filtering or sorting.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.UserLocation

internal fun nearestActive24hProsWithDemo(
    pros: List<ProfessionalEntity>,
    loc: UserLocation,
    demoEnabled: Boolean
): Triple<List<ProfessionalEntity>, UserLocation, Boolean> {
    return Triple(pros, loc, demoEnabled)
}
