/*
 * Orders pairs ascending by their Double second value, ignoring the first.
 */
package com.example.ui

class DistanceComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int {
        return compareValues(a.second, b.second)
    }
}
