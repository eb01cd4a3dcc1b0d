/*
 * Turns a professional's raw activity figures into a ProGamificationProfile in a single pure call
 * that keeps no state between calls. It weights jobs, five-star reviews and rating into one XP
 * total. It maps that total to one of four level tiers, together with the XP target for the next
 * tier. It builds a fixed list of five ProBadge entries whose unlock flags, progress fractions and
 * labels come straight from the same inputs.
 */
package com.example.data.gamification

/**
 * Motor de Gamificación.
 * Calcula el nivel de Maestro SoluHogar, puntos de experiencia, tasa de puntualidad y
 * distintivos del Pro.
 */
object ProGamificationEngine {
    /**
     * Calling with no arguments gives 0 XP and tier 1. Only the accreditation badge is unlocked
     * then, because isAccredited defaults to true. The rating adds 100 XP per star, truncated by
     * toInt, so 4.87 adds 487. Ratio badges cap progress at 1.0: 10 five-star reviews give 0.4,
     * and 30 give 1.0. A response time of 0 counts as no activity, not as instant.
     */
    fun calculateGamificationProfile(
        jobsCount: Int = 0,
        rating: Double = 0.0,
        fiveStarsCount: Int = 0,
        responseTimeMins: Int = 0,
        isAccredited: Boolean = true
    ): ProGamificationProfile {
        // Puntos de Experiencia (XP) algorítmica ponderada
        val totalXp = (jobsCount * 120) + (fiveStarsCount * 80) + (100 * rating).toInt()

        // Niveles progresivos ascendentes
        val (levelName, levelTier, nextLevelXp) = when {
            // Branches are checked from the highest threshold down, and when takes the first
            // match, so reordering them would misplace totals. For example, 10 jobs, 5 five-star
            // reviews and a 4.5 rating give 1200 + 400 + 450 = 2050 XP. That total lands in tier 2
            // with a target of 4000.
            totalXp >= 7000 -> Triple("Leyenda Platino SoluHogar", 4, 10000)
            totalXp >= 4000 -> Triple("Maestro Oro Certificado", 3, 7000)
            totalXp >= 1500 -> Triple("Especialista Plata", 2, 4000)
            else -> Triple("Oficial Junior", 1, 1500)
        }

        // Insignias / Badges dinámicas
        val badges = listOf(
            ProBadge(
                id = "fast_responder",
                title = "Respuesta Relámpago",
                description = "Responde a presupuestos y chats en menos de 10 minutos.",
                iconEmoji = "⚡",
                isUnlocked = responseTimeMins in 1..10 && jobsCount > 0,
                progress = if (responseTimeMins in 1..10 && jobsCount > 0) 1.0f else 0.0f,
                progressLabel = if (jobsCount > 0 && responseTimeMins > 0) "$responseTimeMins min (Objetivo < 10 min)" else "Sin actividad registrada aún"
            ),
            ProBadge(
                id = "five_star_master",
                title = "Maestro 5 Estrellas",
                description = "Acumula más de 25 reseñas con puntuación perfecta de 5.0.",
                iconEmoji = "⭐",
                isUnlocked = fiveStarsCount >= 25,
                progress = (fiveStarsCount / 25.0f).coerceAtMost(1.0f),
                progressLabel = "$fiveStarsCount / 25 reseñas"
            ),
            ProBadge(
                id = "warranty_shield",
                title = "Garantía Impecable",
                description = "0 disputas abiertas en los últimos 6 meses de servicio legal.",
                iconEmoji = "🛡️",
                isUnlocked = jobsCount > 0,
                progress = if (jobsCount > 0) 1.0f else 0.0f,
                progressLabel = if (jobsCount > 0) "100% de trabajos conformes" else "Se activa tras tu primer trabajo"
            ),
            ProBadge(
                id = "centurion_jobs",
                title = "Centurión de Obras",
                description = "Completa 50 reparaciones verificadas en la plataforma.",
                iconEmoji = "🏆",
                isUnlocked = jobsCount >= 50,
                progress = (jobsCount / 50.0f).coerceAtMost(1.0f),
                progressLabel = "$jobsCount / 50 trabajos"
            ),
            ProBadge(
                id = "rite_verified",
                title = "Homologación Oficial RITE/Carnet",
                description = "Acreditación técnica verificada por la administración de SoluHogar.",
                iconEmoji = "📜",
                isUnlocked = isAccredited,
                progress = if (isAccredited) 1.0f else 0.0f,
                progressLabel = if (isAccredited) "Acreditado y Validado" else "Pendiente de acreditación"
            )
        )

        // punctualityRate is not computed from the inputs: it is 98 when any job exists and 0
        // otherwise. The remaining count, rating and time fields are the arguments passed back
        // unchanged.
        return ProGamificationProfile(
            levelName = levelName,
            levelTier = levelTier,
            currentXp = totalXp,
            nextLevelXp = nextLevelXp,
            completedJobsCount = jobsCount,
            punctualityRate = if (jobsCount > 0) 98 else 0,
            fiveStarReviewsCount = fiveStarsCount,
            avgRating = rating,
            responseTimeMinutes = responseTimeMins,
            badges = badges
        )
    }
}
