/*
 * Writes a SecurityAuditLogEntity to security_audit_logs with INSERT OR REPLACE. A new entry whose
 * key matches an existing one overwrites it instead of adding a second record.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SecurityAuditLogEntityInsertAdapter : EntityInsertAdapter<SecurityAuditLogEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `security_audit_logs` (`id`,`timestamp`,`actionType`,`actor`,`ipAddress`,`details`,`severity`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SecurityAuditLogEntity) {
    // All seven columns are bound as text, including timestamp.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.timestamp)
    statement.bindText(3, entity.actionType)
    statement.bindText(4, entity.actor)
    statement.bindText(5, entity.ipAddress)
    statement.bindText(6, entity.details)
    statement.bindText(7, entity.severity)
  }
}
