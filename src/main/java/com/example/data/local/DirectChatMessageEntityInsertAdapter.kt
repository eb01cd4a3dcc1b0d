/*
 * Writes a DirectChatMessageEntity into direct_chat_messages as a 14-column row, replacing any row
 * it clashes with on a unique or primary key. The base adapter prepares createQuery's SQL and
 * calls bind for each entity, so the order of the column list fixes each bind index.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class DirectChatMessageEntityInsertAdapter :
    EntityInsertAdapter<DirectChatMessageEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `direct_chat_messages` (`id`,`conversationId`,`proId`,`proName`,`clientName`,`requestId`,`requestTitle`,`senderRole`,`messageText`,`timestamp`,`isRead`,`translatedText`,`sourceLanguageCode`,`targetLanguageCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DirectChatMessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.conversationId)
    statement.bindText(3, entity.proId)
    statement.bindText(4, entity.proName)
    statement.bindText(5, entity.clientName)
    // requestId and requestTitle are nullable. Each is copied to a local so Kotlin can smart-cast
    // it, and a null is bound as SQL NULL rather than as text.
    val _tmpRequestId: String? = entity.requestId
    if (_tmpRequestId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpRequestId)
    }
    val _tmpRequestTitle: String? = entity.requestTitle
    if (_tmpRequestTitle == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpRequestTitle)
    }
    statement.bindText(8, entity.senderRole)
    statement.bindText(9, entity.messageText)
    statement.bindLong(10, entity.timestamp)
    // isRead is stored as 1 or 0 because SQLite has no boolean type.
    val _tmp: Int = if (entity.isRead) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    // The three translation fields use the same null check, so a message with no translation keeps
    // NULL in columns 12 to 14.
    val _tmpTranslatedText: String? = entity.translatedText
    if (_tmpTranslatedText == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpTranslatedText)
    }
    val _tmpSourceLanguageCode: String? = entity.sourceLanguageCode
    if (_tmpSourceLanguageCode == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpSourceLanguageCode)
    }
    val _tmpTargetLanguageCode: String? = entity.targetLanguageCode
    if (_tmpTargetLanguageCode == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpTargetLanguageCode)
    }
  }
}
