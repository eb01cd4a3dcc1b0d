/*
 * Adds a postal-code tiebreak to another comparator: only when thenBy reports a tie do
 * professionals matching the active code sort before the rest.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PostalCodeMatchThenComparator<T>(
    private val thenBy: Comparator<T>,
    private val activeCp: String
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prev = thenBy.compare(a, b)
        return if (prev != 0) prev
            else {
                // With a blank activeCp both sides become 1, so the tie stands and compare returns
                // 0.
                val aVal = if (activeCp.isNotBlank() && (a as ProfessionalEntity).postalCode == activeCp) 0 else 1
                val bVal = if (activeCp.isNotBlank() && (b as ProfessionalEntity).postalCode == activeCp) 0 else 1
                compareValues(aVal, bVal)
            }
    }
}
