/*
 * Writes a ReviewEntity into reviews as an 8-column row, replacing any row it clashes with. Every
 * field is non-null, so no column is ever bound as NULL.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class ReviewEntityInsertAdapter : EntityInsertAdapter<ReviewEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `reviews` (`id`,`proId`,`clientName`,`rating`,`comment`,`serviceTitle`,`timestamp`,`isVerifiedClient`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ReviewEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.proId)
    statement.bindText(3, entity.clientName)
    // rating is an Int widened to Long for bindLong. isVerifiedClient, bound below, is stored as 1
    // or 0.
    statement.bindLong(4, entity.rating.toLong())
    statement.bindText(5, entity.comment)
    statement.bindText(6, entity.serviceTitle)
    statement.bindLong(7, entity.timestamp)
    val _tmp: Int = if (entity.isVerifiedClient) 1 else 0
    statement.bindLong(8, _tmp.toLong())
  }
}
