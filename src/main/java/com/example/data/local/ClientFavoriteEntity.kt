package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// --- Favoritos Entities ---

@Entity(tableName = "client_favorites")
data class ClientFavoriteEntity(
    @PrimaryKey val proId: String,
    val clientEmail: String = "cliente@servicios.example",
    val addedAt: Long = System.currentTimeMillis()
)
