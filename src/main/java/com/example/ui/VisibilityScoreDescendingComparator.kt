/*
 * Sorts professionals by visibilityScore from highest to lowest: b is passed to compareValues
 * before a to reverse the natural order.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

private class VisibilityScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ProfessionalEntity).visibilityScore, (a as ProfessionalEntity).visibilityScore)
}
