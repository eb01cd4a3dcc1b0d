/*
 * Keeps the previous comparator's order, and only when it reports a tie does it order entries by
 * postal-code key ascending.
 */
package com.example.ui

class RadarProPostalCodeThenByComparator(private val previous: Comparator<Map.Entry<String, Int>>) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        val order = previous.compare(a, b)
        if (order != 0) return order
        return compareValues(a.key, b.key)
    }
}
