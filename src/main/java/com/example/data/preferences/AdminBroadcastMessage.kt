/*
 * Data holder for one admin broadcast notice, with its sender and send time in milliseconds.
 */
package com.example.data.preferences

/**
 * Every field has a default, so a no-argument instance is inactive.
 */
data class AdminBroadcastMessage(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val category: String = "AVISO",
    val sentBy: String = "",
    val sentAtMillis: Long = 0L,
    val isActive: Boolean = false
)
