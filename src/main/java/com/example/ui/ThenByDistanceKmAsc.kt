/*
 * Returns the wrapped comparator's result when it is nonzero. Otherwise it puts the smaller
 * distanceKm first, and both values must be ProfessionalEntity.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByDistanceKmAsc<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            compareValues((a as ProfessionalEntity).distanceKm, (b as ProfessionalEntity).distanceKm)
        }
    }
}
