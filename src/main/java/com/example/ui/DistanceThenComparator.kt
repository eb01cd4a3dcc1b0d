/*
 * Adds a distance tiebreak to another comparator. Only when thenBy reports a tie are two
 * professionals ordered by ascending distanceKm, with the nearer one first.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class DistanceThenComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prev = thenBy.compare(a, b)
        return if (prev != 0) prev else compareValues((a as ProfessionalEntity).distanceKm, (b as ProfessionalEntity).distanceKm)
    }
}
