/*
 * Holds one forum post as stored in Firestore, with every field given a default so the class can
 * be built with no arguments when a document is read back.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in a document that this class lacks are skipped. The document's own ID fills id, and a
 * null createdAt or updatedAt is set to the server's time on write.
 */
@IgnoreExtraProperties
data class CloudForumPost(
    @DocumentId val id: String = "",
    val userId: String = "",
    val authorName: String = "",
    val authorRole: String = "CLIENT",
    val category: String = "BUG",      
    val severity: String = "MEDIUM",   
    val appArea: String = "General",   
    val title: String = "",
    val description: String = "",
    val status: String = "OPEN",       
    val visibility: String = "PUBLIC", 
    val upvotes: Int = 0,
    val adminReply: String? = null,
    val adminReplyAuthor: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
