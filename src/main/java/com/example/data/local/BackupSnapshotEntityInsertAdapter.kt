/*
 * Stores a BackupSnapshotEntity as one row of backup_snapshots and replaces any conflicting row.
 * bind fills the eight placeholders in query order.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class BackupSnapshotEntityInsertAdapter : EntityInsertAdapter<BackupSnapshotEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `backup_snapshots` (`id`,`createdAt`,`totalRecords`,`sizeKb`,`checksum`,`status`,`description`,`rawDataJson`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BackupSnapshotEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.createdAt)
    // totalRecords is an Int widened to Long for bindLong, so every Int value fits without loss.
    statement.bindLong(3, entity.totalRecords.toLong())
    statement.bindDouble(4, entity.sizeKb)
    statement.bindText(5, entity.checksum)
    statement.bindText(6, entity.status)
    statement.bindText(7, entity.description)
    statement.bindText(8, entity.rawDataJson)
  }
}
