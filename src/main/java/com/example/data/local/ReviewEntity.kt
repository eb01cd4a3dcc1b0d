/*
 * Holds one client review linked to a professional by proId; id and timestamp default to a random
 * UUID and the current time.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "reviews")
data class ReviewEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val proId: String,
    val clientName: String,
    val rating: Int,
    val comment: String,
    val serviceTitle: String = "Reparación del hogar",
    val timestamp: Long = System.currentTimeMillis(),
    val isVerifiedClient: Boolean = true
)
