/*
 * Builds a comparator that orders pros by ascending distanceKm via compareValues.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

internal fun distanceComparator(): Comparator<ProfessionalEntity> {
    return Comparator { a, b -> compareValues(a.distanceKm, b.distanceKm) }
}
