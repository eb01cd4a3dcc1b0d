/*
 * Orders professionals so those in the given category come first. A match maps to 0 and any other
 * category to 1, so two matches or two non-matches compare equal.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.model.ServiceCategory

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CategoryMatchComparator<T>(
    private val category: ServiceCategory
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aVal = if ((a as ProfessionalEntity).getServiceCategory() == category) 0 else 1
        val bVal = if ((b as ProfessionalEntity).getServiceCategory() == category) 0 else 1
        return compareValues(aVal, bVal)
    }
}
