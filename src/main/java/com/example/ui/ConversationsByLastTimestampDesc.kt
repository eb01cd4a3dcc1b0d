/*
 * Orders conversation summaries newest first by comparing the second summary's last timestamp
 * against the first's.
 */
package com.example.ui

import com.example.data.model.ConversationSummary

internal class ConversationsByLastTimestampDesc<T> : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int = compareValues(b.lastTimestamp, a.lastTimestamp)
}
