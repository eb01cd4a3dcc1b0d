/*
 * Keeps requests whose normalized postal code equals the filter, falling back to a code taken from
 * the address when the stored code normalizes to blank. A null or blank filter keeps all requests.
 * The survivors are sorted with active-postal-code matches first (judged by the stored code only),
 * then by ascending paired number.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper

suspend fun filterRequestsWithDistance(
    reqs: List<Pair<ServiceRequestEntity, Double>>,
    cpFilter: String?,
    activeCp: String
): List<Pair<ServiceRequestEntity, Double>> {
    return reqs
        .filter { (r, _) ->
            if (cpFilter == null || cpFilter.isBlank()) true
            else {
                val norm = LocationHelper.normalizePostalCode(r.postalCode)
                    .ifBlank { LocationHelper.extractPostalCodeFromText(r.address) }
                norm == cpFilter
            }
        }
        .sortedWith(CpMatchFirst(activeCp).then(DistanceComparator()))
}
