/*
 * Stores a BeforeAfterProjectEntity in before_after_projects with INSERT OR REPLACE, binding its
 * twelve fields in the column order of the query.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class BeforeAfterProjectEntityInsertAdapter : EntityInsertAdapter<BeforeAfterProjectEntity>()
    {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `before_after_projects` (`id`,`proId`,`proName`,`title`,`category`,`description`,`beforeImageUrl`,`afterImageUrl`,`durationText`,`costText`,`clientRating`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BeforeAfterProjectEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.proId)
    statement.bindText(3, entity.proName)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.category)
    statement.bindText(6, entity.description)
    statement.bindText(7, entity.beforeImageUrl)
    statement.bindText(8, entity.afterImageUrl)
    statement.bindText(9, entity.durationText)
    statement.bindText(10, entity.costText)
    // clientRating is bound as a floating-point value and createdAt, which follows it, as an
    // integer. Both image URLs and the duration and cost texts are stored as plain text.
    statement.bindDouble(11, entity.clientRating)
    statement.bindLong(12, entity.createdAt)
  }
}
