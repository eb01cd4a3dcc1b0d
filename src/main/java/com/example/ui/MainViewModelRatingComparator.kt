/*
 * Wraps an earlier comparator so that its ties are ordered by rating, highest first.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

internal fun thenByRatingDescending(previous: Comparator<ProfessionalEntity>): Comparator<ProfessionalEntity> {
    return Comparator { a, b ->
        val cmp = previous.compare(a, b)
        if (cmp != 0) {
            cmp
        } else {
            // Passing b before a reverses the order: with ratings 4.8 and 4.2, the 4.8 pro comes
            // first.
            compareValues(b.rating, a.rating)
        }
    }
}
