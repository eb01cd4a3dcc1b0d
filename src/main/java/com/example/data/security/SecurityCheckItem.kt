/*
 * Describes one named security check, its outcome, and the advised remedy.
 */
package com.example.data.security

data class SecurityCheckItem(
    val id: String,
    val title: String,
    val description: String,
    val status: SecurityStatus,
    val recommendation: String
)
