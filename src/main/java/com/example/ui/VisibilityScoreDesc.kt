/*
 * Orders professionals from highest to lowest visibility score by swapping the arguments to
 * compareValues.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

class VisibilityScoreDesc : Comparator<ProfessionalEntity> {
    override fun compare(a: ProfessionalEntity, b: ProfessionalEntity): Int {
        return compareValues(b.visibilityScore, a.visibilityScore)
    }
}
