/*
 * Writes a ProfessionalEntity into the professionals table as one INSERT OR REPLACE row, so a row
 * that clashes with an existing key or unique value replaces it instead of failing. Room prepares
 * the statement from createQuery and calls bind once for each entity. The placeholder order in the
 * query and the bind indexes must stay aligned.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ProfessionalEntityInsertAdapter : EntityInsertAdapter<ProfessionalEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `professionals` (`id`,`name`,`businessName`,`category`,`tier`,`rating`,`reviewCount`,`distanceKm`,`hourlyRate`,`completedJobs`,`phone`,`emergency24h`,`bio`,`neighborhood`,`postalCode`,`latitude`,`longitude`,`availabilityStatus`,`tagline`,`profileThemeId`,`scheduleText`,`warrantyText`,`highlights`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes are 1-based and follow the column list exactly. Adding a column means updating both
   * the query and every later index.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ProfessionalEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.businessName)
    statement.bindText(4, entity.category)
    statement.bindText(5, entity.tier)
    statement.bindDouble(6, entity.rating)
    statement.bindLong(7, entity.reviewCount.toLong())
    statement.bindDouble(8, entity.distanceKm)
    statement.bindDouble(9, entity.hourlyRate)
    statement.bindLong(10, entity.completedJobs.toLong())
    statement.bindText(11, entity.phone)
    // SQLite has no boolean type, so emergency24h is stored as an integer: 1 when true and 0 when
    // false.
    val _tmp: Int = if (entity.emergency24h) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    statement.bindText(13, entity.bio)
    statement.bindText(14, entity.neighborhood)
    statement.bindText(15, entity.postalCode)
    statement.bindDouble(16, entity.latitude)
    statement.bindDouble(17, entity.longitude)
    statement.bindText(18, entity.availabilityStatus)
    statement.bindText(19, entity.tagline)
    statement.bindText(20, entity.profileThemeId)
    statement.bindText(21, entity.scheduleText)
    statement.bindText(22, entity.warrantyText)
    statement.bindText(23, entity.highlights)
  }
}
