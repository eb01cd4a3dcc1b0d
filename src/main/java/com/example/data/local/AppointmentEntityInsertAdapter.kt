/*
 * Persists an AppointmentEntity into repair_appointments with INSERT OR REPLACE. bind walks the
 * eighteen columns in query order. Nullable values are sent as SQL NULL, booleans as 0 or 1, and
 * date fields as Long.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class AppointmentEntityInsertAdapter : EntityInsertAdapter<AppointmentEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `repair_appointments` (`id`,`requestId`,`serviceTitle`,`category`,`clientName`,`clientEmail`,`clientPhone`,`clientAddress`,`proId`,`proName`,`proPhone`,`appointmentDate`,`dateDisplay`,`timeSlot`,`notes`,`status`,`isReminderDismissed`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: AppointmentEntity) {
    statement.bindText(1, entity.id)
    // requestId is nullable, so a null value is bound as SQL NULL rather than passed to bindText.
    // The local copy lets the null check and the bind read the same value.
    val _tmpRequestId: String? = entity.requestId
    if (_tmpRequestId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpRequestId)
    }
    statement.bindText(3, entity.serviceTitle)
    statement.bindText(4, entity.category)
    statement.bindText(5, entity.clientName)
    statement.bindText(6, entity.clientEmail)
    statement.bindText(7, entity.clientPhone)
    statement.bindText(8, entity.clientAddress)
    statement.bindText(9, entity.proId)
    statement.bindText(10, entity.proName)
    statement.bindText(11, entity.proPhone)
    statement.bindLong(12, entity.appointmentDate)
    statement.bindText(13, entity.dateDisplay)
    statement.bindText(14, entity.timeSlot)
    statement.bindText(15, entity.notes)
    statement.bindText(16, entity.status)
    // isReminderDismissed is stored as 1 when true and 0 when false.
    val _tmp: Int = if (entity.isReminderDismissed) 1 else 0
    statement.bindLong(17, _tmp.toLong())
    statement.bindLong(18, entity.createdAt)
  }
}
