package com.example.data.local

// --- Favoritos Entities ---

data class ClientFavoriteEntity(
    val proId: String,
    val clientEmail: String = "cliente@servicios.example",
    val addedAt: Long = System.currentTimeMillis()
)
