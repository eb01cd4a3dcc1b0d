/*
 * Where the wrapped comparator ties, compares the values' second elements ascending, with null
 * first. Each value must be a Pair whose second element is comparable.
 */
package com.example.ui

class ThenByPairSecond<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            compareValues(
                (a as Pair<*, *>).second as Comparable<*>?,
                (b as Pair<*, *>).second as Comparable<*>?
            )
        }
    }
}
