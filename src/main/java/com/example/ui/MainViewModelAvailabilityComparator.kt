/*
 * Wraps an earlier comparator so that its ties put AVAILABLE pros ahead of pros in any other
 * status.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.model.ProAvailabilityStatus

internal fun thenByAvailability(previous: Comparator<ProfessionalEntity>): Comparator<ProfessionalEntity> {
    return Comparator { a, b ->
        val cmp = previous.compare(a, b)
        if (cmp != 0) {
            cmp
        } else {
            // All other statuses share priority 1, so two non-available pros stay tied; AVAILABLE
            // against another status gives 0 against 1, which is negative.
            val statusPriorityA = if (a.getAvailability() == ProAvailabilityStatus.AVAILABLE) 0 else 1
            val statusPriorityB = if (b.getAvailability() == ProAvailabilityStatus.AVAILABLE) 0 else 1
            compareValues(statusPriorityA, statusPriorityB)
        }
    }
}
