/*
 * Orders before/after projects newest first by comparing b's createdAt before a's, which reverses
 * ascending order.
 */
package com.example.ui

import com.example.data.local.BeforeAfterProjectEntity

class CreatedAtDescendingComparator : Comparator<BeforeAfterProjectEntity> {
    override fun compare(
        a: BeforeAfterProjectEntity,
        b: BeforeAfterProjectEntity,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
