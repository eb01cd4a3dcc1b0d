/*
 * Saves a PlanConfigEntity into plan_configs with INSERT OR REPLACE, so writing a plan whose key
 * already exists overwrites the stored plan. Its bind order matches
 * PlanConfigEntityIgnoreInsertAdapter exactly, and only the conflict rule in the query differs. A
 * column change must therefore be made in both adapters, keeping all twenty indexes in step with
 * the column list.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PlanConfigEntityInsertAdapter : EntityInsertAdapter<PlanConfigEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `plan_configs` (`tierId`,`title`,`priceMonthly`,`commissionPercentage`,`commissionDescription`,`allowDirectChat`,`allowTemplates`,`allowCalendar`,`allowRadarGps`,`allowInvoicing`,`allowSoluIA`,`allowUrgent24h`,`allowPriorityBadge`,`durationValue`,`durationUnit`,`durationDays`,`freeTrialDays`,`isActive`,`isCustom`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PlanConfigEntity) {
    statement.bindText(1, entity.tierId)
    statement.bindText(2, entity.title)
    statement.bindDouble(3, entity.priceMonthly)
    statement.bindDouble(4, entity.commissionPercentage)
    statement.bindText(5, entity.commissionDescription)
    // The eight allow flags, isActive and isCustom each become an integer, 1 for true and 0 for
    // false. For example, allowCalendar = true binds 1 at index 8, and isCustom = false binds 0 at
    // index 19.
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
    // durationValue, durationDays and freeTrialDays are Ints widened to Long. createdAt is already
    // a Long and is bound directly at index 20.
    statement.bindLong(14, entity.durationValue.toLong())
    statement.bindText(15, entity.durationUnit)
    statement.bindLong(16, entity.durationDays.toLong())
    statement.bindLong(17, entity.freeTrialDays.toLong())
    val _tmp_8: Int = if (entity.isActive) 1 else 0
    statement.bindLong(18, _tmp_8.toLong())
    val _tmp_9: Int = if (entity.isCustom) 1 else 0
    statement.bindLong(19, _tmp_9.toLong())
    statement.bindLong(20, entity.createdAt)
  }
}
