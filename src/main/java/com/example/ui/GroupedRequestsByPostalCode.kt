/*
 * Clusters service requests, each paired with a distance, by postal code. The code falls back to
 * one extracted from the address, and to "Sin CP" when nothing is found. Requests in a group run
 * nearest first, and groups put the active code first and "Sin CP" last.
 */
package com.example.ui

import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper

fun groupedRequestsByPostalCode(
    reqPairs: List<Pair<ServiceRequestEntity, Double>>,
    activeCp: String
): List<PostalCodeClusterGroup<Pair<ServiceRequestEntity, Double>>> =
    reqPairs.groupBy { (request, _) ->
        val cp = LocationHelper.normalizePostalCode(request.postalCode).ifBlank {
            LocationHelper.extractPostalCodeFromText(request.address)
        }
        cp.ifBlank { "Sin CP" }
    }.map { (cp, items) ->
        PostalCodeClusterGroup(
            postalCode = cp,
            zoneLabel = if (cp == "Sin CP") "Otras direcciones" else LocationHelper.zoneTitleForPostalCode(cp),
            isUserPostalCode = activeCp.isNotBlank() && cp == activeCp,
            items = items.sortedBy { it.second }
        )
    }.sortedWith(
        compareBy<PostalCodeClusterGroup<Pair<ServiceRequestEntity, Double>>> { if (it.isUserPostalCode) 0 else 1 }
            .thenBy { if (it.postalCode == "Sin CP") 1 else 0 }
            .thenBy {
                // Ties are broken by each group's nearest request. The Double.MAX_VALUE fallback
                // never applies, because groupBy never yields an empty group.
                it.items.minOfOrNull { pair -> pair.second } ?: Double.MAX_VALUE
            }
    )
