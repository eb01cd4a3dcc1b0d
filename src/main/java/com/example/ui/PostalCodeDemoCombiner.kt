/*
 * Packs a postal code and a demo flag into one Pair.
 */
package com.example.ui

internal class PostalCodeDemoCombiner {
    fun combine(cp: String, demo: Boolean): Pair<String, Boolean> = Pair(cp, demo)
}
