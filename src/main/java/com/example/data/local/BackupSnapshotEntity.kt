/*
 * Immutable record of one stored backup: record count, size, checksum, status and raw JSON data.
 */
package com.example.data.local

data class BackupSnapshotEntity(
    val id: String,
    val createdAt: String,
    val totalRecords: Int,
    val sizeKb: Double,
    val checksum: String,
    val status: String = "ENCRIPTADO_AES256",
    val description: String,
    val rawDataJson: String
)
