/*
 * Orders strings by length, longest first; equal lengths compare as equal.
 */
package com.example.data.translation

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChatTranslationServiceSortedByDescendingSecond<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
        @Suppress("UNCHECKED_CAST")
        val stringA = a as String
        @Suppress("UNCHECKED_CAST")
        val stringB = b as String
        // b before a reverses the order: "xy" versus "xyz" returns 1.
        compareValues(stringB.length, stringA.length)
    }
}
