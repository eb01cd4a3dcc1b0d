/*
 * Filters professionals by an optional postal code, then orders the rest with a chained comparator
 * built around the active postal code.
 */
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
                // If the stored postal code normalizes to blank, a code found in the neighborhood
                // text is used instead.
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

        // Same active working zip code first, then high visibility score, then real distance
        return filtered.sortedWith(DistanceThenComparator(ThenByVisibilityScoreDesc(PostalCodeMatchComparator<ProfessionalEntity>(activeCp))))
    }
}
