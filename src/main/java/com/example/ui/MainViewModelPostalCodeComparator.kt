/*
 * Wraps an earlier comparator so that only pairs it ties are reordered, and its own order is kept
 * otherwise.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

// Ties are broken by putting pros in the active postal code first.
internal fun thenByPostalCode(previous: Comparator<ProfessionalEntity>, activeCp: String): Comparator<ProfessionalEntity> {
    return Comparator { a, b ->
        val cmp = previous.compare(a, b)
        if (cmp != 0) {
            cmp
        } else {
            // A blank activeCp gives both pros priority 1, so they stay tied; with activeCp
            // "75001", a pro there gets 0 against 1 and sorts first.
            val cpPriorityA = if (activeCp.isNotBlank() && a.postalCode == activeCp) 0 else 1
            val cpPriorityB = if (activeCp.isNotBlank() && b.postalCode == activeCp) 0 else 1
            compareValues(cpPriorityA, cpPriorityB)
        }
    }
}
