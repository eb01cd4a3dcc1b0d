/*
 * Writes every setting of one PlanConfigEntity over the plan_configs row whose tierId matches;
 * tierId is the key here, not an id column. Room's base adapter prepares the SQL from createQuery
 * and calls bind to fill 21 placeholders: the 20 SET columns in order, then tierId again for
 * WHERE. No field is nullable, so every column always receives a value.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class PlanConfigEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<PlanConfigEntity>() {
  /**
   * OR ABORT stops the statement with an error and undoes its changes if a constraint fails. A
   * tierId with no row changes nothing.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `plan_configs` SET `tierId` = ?,`title` = ?,`priceMonthly` = ?,`commissionPercentage` = ?,`commissionDescription` = ?,`allowDirectChat` = ?,`allowTemplates` = ?,`allowCalendar` = ?,`allowRadarGps` = ?,`allowInvoicing` = ?,`allowSoluIA` = ?,`allowUrgent24h` = ?,`allowPriorityBadge` = ?,`durationValue` = ?,`durationUnit` = ?,`durationDays` = ?,`freeTrialDays` = ?,`isActive` = ?,`isCustom` = ?,`createdAt` = ? WHERE `tierId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PlanConfigEntity) {
    statement.bindText(1, entity.tierId)
    statement.bindText(2, entity.title)
    statement.bindDouble(3, entity.priceMonthly)
    statement.bindDouble(4, entity.commissionPercentage)
    statement.bindText(5, entity.commissionDescription)
    // Each allow flag, like isActive and isCustom, is stored as integer 1 or 0 because SQLite has
    // no boolean type; allowDirectChat true binds 1 at index 6.
    val _tmp: Int = if (entity.allowDirectChat) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    val _tmp_1: Int = if (entity.allowTemplates) 1 else 0
    statement.bindLong(7, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.allowCalendar) 1 else 0
    statement.bindLong(8, _tmp_2.toLong())
    val _tmp_3: Int = if (entity.allowRadarGps) 1 else 0
    statement.bindLong(9, _tmp_3.toLong())
    val _tmp_4: Int = if (entity.allowInvoicing) 1 else 0
    statement.bindLong(10, _tmp_4.toLong())
    val _tmp_5: Int = if (entity.allowSoluIA) 1 else 0
    statement.bindLong(11, _tmp_5.toLong())
    val _tmp_6: Int = if (entity.allowUrgent24h) 1 else 0
    statement.bindLong(12, _tmp_6.toLong())
    val _tmp_7: Int = if (entity.allowPriorityBadge) 1 else 0
    statement.bindLong(13, _tmp_7.toLong())
    // The Int duration and trial counts are widened to Long for bindLong; for example, 30 free
    // trial days binds as 30L at index 17.
    statement.bindLong(14, entity.durationValue.toLong())
    statement.bindText(15, entity.durationUnit)
    statement.bindLong(16, entity.durationDays.toLong())
    statement.bindLong(17, entity.freeTrialDays.toLong())
    val _tmp_8: Int = if (entity.isActive) 1 else 0
    statement.bindLong(18, _tmp_8.toLong())
    val _tmp_9: Int = if (entity.isCustom) 1 else 0
    statement.bindLong(19, _tmp_9.toLong())
    statement.bindLong(20, entity.createdAt)
    // The final binding is the WHERE key. It repeats tierId from index 1, so the key column keeps
    // its value.
    statement.bindText(21, entity.tierId)
  }
}
