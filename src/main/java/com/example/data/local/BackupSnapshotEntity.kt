/*
 * Immutable record of one stored backup: record count, size, checksum, status and raw JSON data.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "backup_snapshots")
data class BackupSnapshotEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val totalRecords: Int,
    val sizeKb: Double,
    val checksum: String,
    val status: String = "ENCRIPTADO_AES256",
    val description: String,
    val rawDataJson: String
)
