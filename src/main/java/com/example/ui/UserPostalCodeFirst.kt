/*
 * Places groups flagged as the user's postal code ahead of all others. Groups on the same side
 * compare equal.
 */
package com.example.ui

class UserPostalCodeFirst : Comparator<PostalCodeClusterGroup<*>> {
    override fun compare(a: PostalCodeClusterGroup<*>, b: PostalCodeClusterGroup<*>): Int {
        return compareValues(if (a.isUserPostalCode) 0 else 1, if (b.isUserPostalCode) 0 else 1)
    }
}
