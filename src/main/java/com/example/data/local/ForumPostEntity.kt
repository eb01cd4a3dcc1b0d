/*
 * Holds one forum post as a plain record: author details, category, the post text, status, an
 * optional admin reply and upvotes.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale
import java.util.UUID

/**
 * A new post defaults to OPEN, MEDIUM severity and zero upvotes, and its id is FRM- plus the first
 * eight characters of a random UUID, uppercased.
 */
@Entity(tableName = "forum_posts")
data class ForumPostEntity(
    @PrimaryKey val id: String = "FRM-" + UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT),
    val authorId: String,
    val authorName: String,
    val authorEmail: String,
    val authorRole: String,
    val category: String,
    val severity: String = "MEDIUM",
    val appArea: String = "General",
    val title: String,
    val description: String,
    val deviceOrContextInfo: String = "",
    val status: String = "OPEN",
    val adminReply: String? = null,
    val adminReplyAuthor: String? = null,
    val adminRepliedAt: Long? = null,
    val upvotes: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
