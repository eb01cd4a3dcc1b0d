/*
 * Breaks ties by rating, highest first, because b's rating is the first argument to compareValues.
 * It requires ProfessionalEntity values.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByRatingDesc<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) primaryResult else compareValues((b as ProfessionalEntity).rating, (a as ProfessionalEntity).rating)
    }
}
