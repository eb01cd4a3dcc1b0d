package com.example.data.gamification

/**
 * Barra de Progreso de Nivel Profesional y Distintivos de Gamificación.
 */
data class ProGamificationProfile(
    val levelName: String,           // Ej. "Especialista Plata"
    val levelTier: Int,              // Nivel 1 a 4
    val currentXp: Int,              // Puntos de experiencia actuales
    val nextLevelXp: Int,            // Objetivo para el siguiente nivel
    val completedJobsCount: Int,     // Número de trabajos completados
    val punctualityRate: Int,        // Porcentaje de puntualidad (ej. 98%)
    val fiveStarReviewsCount: Int,   // Número de reseñas de 5 estrellas
    val avgRating: Double,           // Calificación media
    val responseTimeMinutes: Int,    // Tiempo de respuesta en minutos
    val badges: List<ProBadge>       // Insignias dinámicas
)
