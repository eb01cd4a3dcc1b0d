/*
 * On ties from the wrapped comparator, puts the higher visibility score first by passing b before
 * a. Values must be ProfessionalEntity.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class ThenByVisibilityScoreDesc<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) primaryResult else compareValues((b as ProfessionalEntity).visibilityScore, (a as ProfessionalEntity).visibilityScore)
    }
}
