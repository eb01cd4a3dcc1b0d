package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper

internal class ProsInRadarSorter(
    private val cpFilter: String?,
    private val activeCp: String
) {
    fun sort(pros: List<ProfessionalEntity>): List<ProfessionalEntity> {
        val filtered = pros.filter { pro ->
            if (!cpFilter.isNullOrBlank()) {
                val normPostal = LocationHelper.normalizePostalCode(pro.postalCode)
                val matchCpNormalized = if (normPostal.isBlank()) {
                    LocationHelper.extractPostalCodeFromText(pro.neighborhood)
                } else {
                    normPostal
                }
                matchCpNormalized == cpFilter
            } else {
                true
            }
        }

        return filtered.sortedWith(
            compareBy<ProfessionalEntity> { pro ->
                // Priority 1 (highest): Same active working zip code
                if (activeCp.isNotBlank() && pro.postalCode == activeCp) 0 else 1
            }.thenByDescending { pro ->
                // Priority 2: High visibility score
                pro.visibilityScore
            }.thenBy { pro ->
                // Priority 3: Real distance
                pro.distanceKm
            }
        )
    }
}
