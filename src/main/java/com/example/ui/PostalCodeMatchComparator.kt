/*
 * Orders professionals so those whose postalCode equals the active code come first. A blank active
 * code maps both sides to 1, so every pair then compares equal.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PostalCodeMatchComparator<T>(
    private val activeCp: String
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aVal = if (activeCp.isNotBlank() && (a as ProfessionalEntity).postalCode == activeCp) 0 else 1
        val bVal = if (activeCp.isNotBlank() && (b as ProfessionalEntity).postalCode == activeCp) 0 else 1
        return compareValues(aVal, bVal)
    }
}
