/*
 * Puts the entry whose key matches the active postal code first, and treats all other entries as
 * tied.
 */
package com.example.ui

class RadarProPostalCodeActiveComparator(private val activeCp: String) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        // A blank active code gives every entry rank 1, so the order is left to the chained
        // comparators.
        val aRank = if (activeCp.isNotBlank() && a.key == activeCp) 0 else 1
        val bRank = if (activeCp.isNotBlank() && b.key == activeCp) 0 else 1
        return compareValues(aRank, bRank)
    }
}
