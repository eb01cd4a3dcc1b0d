/*
 * Orders direct chat messages by ascending timestamp, so that a sort puts the oldest message
 * first.
 */
package com.example.ui

class DirectChatMessageTimestampComparator : Comparator<com.example.data.local.DirectChatMessageEntity> {
    override fun compare(a: com.example.data.local.DirectChatMessageEntity, b: com.example.data.local.DirectChatMessageEntity): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
