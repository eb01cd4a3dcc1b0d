/*
 * After the wrapped comparator ties, moves groups whose postal code is exactly "Sin CP" behind the
 * rest. Values must be PostalCodeClusterGroup.
 */
package com.example.ui

class ThenBySinCpLast<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = previousComparator.compare(a, b)
        return if (primaryResult != 0) primaryResult else compareValues(if ((a as PostalCodeClusterGroup<*>).postalCode == "Sin CP") 1 else 0, if ((b as PostalCodeClusterGroup<*>).postalCode == "Sin CP") 1 else 0)
    }
}
