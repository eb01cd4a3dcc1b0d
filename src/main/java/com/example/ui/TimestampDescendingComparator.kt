/*
 * Orders reviews newest first by comparing b's timestamp before a's.
 */
package com.example.ui

import com.example.data.local.ReviewEntity

class TimestampDescendingComparator : Comparator<ReviewEntity> {
    override fun compare(
        a: ReviewEntity,
        b: ReviewEntity,
    ): Int = compareValues(b.timestamp, a.timestamp)
}
