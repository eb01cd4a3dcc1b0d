/*
 * Keeps the previous comparator's order and breaks its ties by count, highest first.
 */
package com.example.ui

class RadarProPostalCodeThenByDescendingComparator(private val previous: Comparator<Map.Entry<String, Int>>) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        val order = previous.compare(a, b)
        if (order != 0) return order
        // The arguments are swapped to sort in descending order, so counts 5 and 2 put 5 first.
        return compareValues(b.value, a.value)
    }
}
