/*
 * On ties, orders cluster groups by their nearest item's distance, ascending, so a group with an
 * item at 0.8 km precedes one whose closest is 2.1 km. An empty group counts as Double.MAX_VALUE,
 * pushing it toward the end.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByClusterMinDistance<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            val minA = (a as PostalCodeClusterGroup<ProfessionalEntity>).items.minOfOrNull { it.distanceKm } ?: Double.MAX_VALUE
            val minB = (b as PostalCodeClusterGroup<ProfessionalEntity>).items.minOfOrNull { it.distanceKm } ?: Double.MAX_VALUE
            compareValues(minA, minB)
        }
    }
}
