package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// --- Antes Y Despues Entities ---

@Entity(tableName = "before_after_projects")
data class BeforeAfterProjectEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val proId: String,
    val proName: String,
    val title: String,
    val category: String,
    val description: String,
    val beforeImageUrl: String,
    val afterImageUrl: String,
    val durationText: String,
    val costText: String,
    val clientRating: Double = 5.0,
    val createdAt: Long = System.currentTimeMillis()
)
