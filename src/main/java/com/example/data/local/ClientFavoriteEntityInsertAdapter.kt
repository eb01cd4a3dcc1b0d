/*
 * Saves a client favorite into client_favorites with INSERT OR REPLACE, binding proId, clientEmail
 * and addedAt to placeholders 1 to 3 in the order the query lists them.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ClientFavoriteEntityInsertAdapter : EntityInsertAdapter<ClientFavoriteEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `client_favorites` (`proId`,`clientEmail`,`addedAt`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ClientFavoriteEntity) {
    statement.bindText(1, entity.proId)
    statement.bindText(2, entity.clientEmail)
    statement.bindLong(3, entity.addedAt)
  }
}
