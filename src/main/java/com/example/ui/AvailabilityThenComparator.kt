/*
 * Adds an availability tiebreak to another comparator: the wrapped comparator decides first, and
 * only on a tie does an AVAILABLE professional sort before one with any other status.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.model.ProAvailabilityStatus

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class AvailabilityThenComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prev = thenBy.compare(a, b)
        return if (prev != 0) prev
            else {
                // Every status other than AVAILABLE maps to 1, so two non-available professionals
                // still compare equal.
                val aVal = if ((a as ProfessionalEntity).getAvailability() == ProAvailabilityStatus.AVAILABLE) 0 else 1
                val bVal = if ((b as ProfessionalEntity).getAvailability() == ProAvailabilityStatus.AVAILABLE) 0 else 1
                compareValues(aVal, bVal)
            }
    }
}
