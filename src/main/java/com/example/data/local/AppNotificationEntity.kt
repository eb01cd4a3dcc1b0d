/*
 * Immutable in-app notification record aimed at a role.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults give each instance a random UUID id, the current-time timestamp, and unread state.
 */
@Entity(tableName = "app_notifications")
data class AppNotificationEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val targetRole: String,
    val targetUserId: String? = null,
    val title: String,
    val message: String,
    val type: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val actionRoute: String? = null
)
