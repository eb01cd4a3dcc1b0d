/*
 * Carries one badge's display text, unlock state and fractional progress.
 */
package com.example.data.gamification

data class ProBadge(
    val id: String,
    val title: String,
    val description: String,
    val iconEmoji: String,
    val isUnlocked: Boolean,
    val progress: Float,
    val progressLabel: String
)
