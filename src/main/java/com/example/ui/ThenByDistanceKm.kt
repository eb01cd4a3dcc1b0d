/*
 * Breaks ties left by the wrapped comparator by ascending distanceKm. Both values must be
 * ProfessionalEntity, or the cast throws ClassCastException.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByDistanceKm<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            compareValues((a as ProfessionalEntity).distanceKm, (b as ProfessionalEntity).distanceKm)
        }
    }
}
