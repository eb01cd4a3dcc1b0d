/*
 * Sorts pairs longest first string first.
 */
package com.example.data.translation

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class ChatTranslationServiceSortedByDescendingFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
        @Suppress("UNCHECKED_CAST")
        val pairA = a as Pair<String, String>
        @Suppress("UNCHECKED_CAST")
        val pairB = b as Pair<String, String>
        // Swapped arguments make it descending: lengths 2 versus 3 return positive, placing the
        // longer one earlier.
        compareValues(pairB.first.length, pairA.first.length)
    }
}
