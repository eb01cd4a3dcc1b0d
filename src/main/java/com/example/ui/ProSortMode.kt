package com.example.ui

// Modos de ordenación de la lista de profesionales
enum class ProSortMode(val id: String, val label: String) {
    RATING_VISIBILITY("rating_visibility", "⭐ Top Valorados"),
    NEAREST("nearest", "📍 Más Cercanos"),
    MOST_JOBS("most_jobs", "🛠️ Más Trabajos")
}
