/*
 * Groups professionals into postal-code clusters for the radar view. Each professional's
 * normalized code falls back to one extracted from the neighborhood text, and blank results share
 * the "Sin CP" bucket. Each group gets a zone label, a flag for matching the active code, and
 * items with postal-code matches first, then by name.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper

fun groupedProsInRadar(pros: List<ProfessionalEntity>, activeCp: String): List<PostalCodeClusterGroup<ProfessionalEntity>> =
    pros.groupBy { professional ->
        val cp = LocationHelper.normalizePostalCode(professional.postalCode).ifBlank {
            LocationHelper.extractPostalCodeFromText(professional.neighborhood)
        }
        cp.ifBlank { "Sin CP" }
    }.map { (cp, items) ->
        PostalCodeClusterGroup(
            postalCode = cp,
            zoneLabel = if (cp == "Sin CP") {
                // The "Sin CP" group takes its label from the first professional's neighborhood in
                // input order, because the items are sorted only afterwards.
                items.firstOrNull()?.neighborhood?.takeIf { it.isNotBlank() } ?: "Otras zonas"
            } else {
                LocationHelper.zoneTitleForPostalCode(cp)
            },
            isUserPostalCode = activeCp.isNotBlank() && cp == activeCp,
            items = items.sortedWith(
                compareByDescending<ProfessionalEntity> { it.postalCode == activeCp }.thenBy { it.name }
            )
        )
    }.sortedWith(
        // The user's own postal code first, groups without a postal code last
        compareBy<PostalCodeClusterGroup<ProfessionalEntity>> { if (it.isUserPostalCode) 0 else 1 }
            .thenBy { if (it.postalCode == "Sin CP") 1 else 0 }
            .thenBy {
                // The third key is the group's farthest member, where matches count as 0.0. For
                // example, members at 0.0 and 3.5 give 3.5, so one far member pushes the whole
                // group later.
                it.items.maxOfOrNull { professional ->
                    if (professional.postalCode == activeCp) 0.0 else professional.distanceKm
                } ?: 99.0
            }
    )
