/*
 * Orders request–number pairs so that those whose normalized postal code equals the active code
 * come first. Otherwise they compare equal, and a blank active code makes every pair equal, so a
 * stable sort keeps the input order.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper

class CpMatchFirst(private val activeCp: String) : Comparator<Pair<ServiceRequestEntity, Double>> {
    override fun compare(a: Pair<ServiceRequestEntity, Double>, b: Pair<ServiceRequestEntity, Double>): Int {
        val aNorm = LocationHelper.normalizePostalCode(a.first.postalCode)
        val aIsMatch = if (aNorm == activeCp && activeCp.isNotBlank()) 0 else 1
        val bNorm = LocationHelper.normalizePostalCode(b.first.postalCode)
        val bIsMatch = if (bNorm == activeCp && activeCp.isNotBlank()) 0 else 1
        return compareValues(aIsMatch, bIsMatch)
    }
}
