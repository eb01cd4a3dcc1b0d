/*
 * Sorts professionals by completedJobs, most first, by passing b before a to compareValues.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CompletedJobsDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ProfessionalEntity).completedJobs, (a as ProfessionalEntity).completedJobs)
}
