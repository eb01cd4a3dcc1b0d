/*
 * Overwrites one repair_appointments row with all 18 fields of an AppointmentEntity, finding the
 * row by id. Room's base adapter prepares the SQL from createQuery and calls bind. bind fills
 * placeholders 1 to 18 in SET order and fills 19 with id for the WHERE clause.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class AppointmentEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<AppointmentEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `repair_appointments` SET `id` = ?,`requestId` = ?,`serviceTitle` = ?,`category` = ?,`clientName` = ?,`clientEmail` = ?,`clientPhone` = ?,`clientAddress` = ?,`proId` = ?,`proName` = ?,`proPhone` = ?,`appointmentDate` = ?,`dateDisplay` = ?,`timeSlot` = ?,`notes` = ?,`status` = ?,`isReminderDismissed` = ?,`createdAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: AppointmentEntity) {
    statement.bindText(1, entity.id)
    // requestId is the only nullable field; a null value stores SQL NULL in column 2, clearing
    // whatever was there.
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
    // The reminder flag is stored as integer 1 for true and 0 for false, since SQLite has no
    // boolean type.
    val _tmp: Int = if (entity.isReminderDismissed) 1 else 0
    statement.bindLong(17, _tmp.toLong())
    statement.bindLong(18, entity.createdAt)
    // The 19th placeholder is the WHERE key, so it repeats the id bound at index 1.
    statement.bindText(19, entity.id)
  }
}
