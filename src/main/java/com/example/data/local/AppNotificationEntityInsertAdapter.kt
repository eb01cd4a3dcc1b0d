/*
 * Writes an AppNotificationEntity to app_notifications with INSERT OR REPLACE, so an existing
 * notification with the same key is overwritten rather than duplicated. Room builds the statement
 * from createQuery and runs bind for each notification.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class AppNotificationEntityInsertAdapter : EntityInsertAdapter<AppNotificationEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `app_notifications` (`id`,`targetRole`,`targetUserId`,`title`,`message`,`type`,`timestamp`,`isRead`,`actionRoute`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: AppNotificationEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.targetRole)
    // targetUserId and actionRoute are nullable and become SQL NULL when absent. The other text
    // columns are always bound as text.
    val _tmpTargetUserId: String? = entity.targetUserId
    if (_tmpTargetUserId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpTargetUserId)
    }
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.message)
    statement.bindText(6, entity.type)
    statement.bindLong(7, entity.timestamp)
    val _tmp: Int = if (entity.isRead) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    val _tmpActionRoute: String? = entity.actionRoute
    if (_tmpActionRoute == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpActionRoute)
    }
  }
}
