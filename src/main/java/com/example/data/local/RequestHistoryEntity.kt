/*
 * One step in a service request's history, recorded when a professional submits the job
 * completion report. It is a plain record, not a table: the schema (version 24) has none for it.
 */
package com.example.data.local

data class RequestHistoryEntity(
    val id: String,
    val requestId: String,
    val customerEmail: String,
    val title: String,
    val imageUrl: String,
    val scheduledDate: String,
    val status: String,
    val isArchived: Boolean,
    val createdAt: Long,
    val quoteId: String,
    val proName: String
)
