/*
 * Uses the wrapped comparator's result unless it is zero, then puts the nearer professional first.
 * Non-ProfessionalEntity values make the cast throw.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByDistanceKmNearest<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) primaryResult else compareValues((a as ProfessionalEntity).distanceKm, (b as ProfessionalEntity).distanceKm)
    }
}
