/*
 * Keeps only the professionals within a radius of the user and stamps each with its rounded
 * distance, optionally narrowing to one category and to 24-hour emergency service.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ServiceCategory

internal class ProsInRadarFilter {
    suspend operator fun Triple<List<ProfessionalEntity>, UserLocation, Boolean>.invoke(
        raioKm: Double,
        cat: ServiceCategory?,
        emergenciaOnly: Boolean
    ): List<ProfessionalEntity> {
        val (base, loc, demoEnabled) = this
        // When the triple's Boolean is true, the list and location go through
        // projectDemoProfessionalsNearAnchor, and its result is measured instead of the raw list.
        val withCoords = if (demoEnabled) {
            LocationHelper.projectDemoProfessionalsNearAnchor(
                base,
                loc
            )
        } else {
            base
        }
        // Distances are set before filtering, so the radius check uses the rounded value: 3.46 km
        // becomes round(34.6) = 35, then 3.5. A null category skips that filter.
        return withCoords
            .map { pro ->
                pro.copy(
                    // Distance rounded to one decimal place
                    distanceKm = Math.round(
                        LocationHelper
                            .calculateDistanceKm(loc.latitude, loc.longitude, pro.latitude, pro.longitude) * 10.0
                    ) / 10.0
                )
            }
            .filter { it.distanceKm <= raioKm }
            .filter { cat == null || it.category == cat.id }
            .filter { !emergenciaOnly || it.emergency24h }
    }
}
