/*
 * Lets eachCount() tally how often each postal code appears. For example, the codes a, b, a give
 * a=2 and b=1.
 */
package com.example.ui

/**
 * Wraps an [Iterable] as a [Grouping] using each element as its own key.
 */
class RadarProPostalCodeGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
