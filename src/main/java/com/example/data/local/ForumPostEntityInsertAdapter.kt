/*
 * Saves a ForumPostEntity to forum_posts with INSERT OR REPLACE. bind fills seventeen placeholders
 * in query order. The three admin reply fields may be absent and are then stored as SQL NULL, so a
 * post can be written before any reply exists.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ForumPostEntityInsertAdapter : EntityInsertAdapter<ForumPostEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `forum_posts` (`id`,`authorId`,`authorName`,`authorEmail`,`authorRole`,`category`,`severity`,`appArea`,`title`,`description`,`deviceOrContextInfo`,`status`,`adminReply`,`adminReplyAuthor`,`adminRepliedAt`,`upvotes`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ForumPostEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.authorId)
    statement.bindText(3, entity.authorName)
    statement.bindText(4, entity.authorEmail)
    statement.bindText(5, entity.authorRole)
    statement.bindText(6, entity.category)
    statement.bindText(7, entity.severity)
    statement.bindText(8, entity.appArea)
    statement.bindText(9, entity.title)
    statement.bindText(10, entity.description)
    statement.bindText(11, entity.deviceOrContextInfo)
    statement.bindText(12, entity.status)
    // Each nullable value is read once into a local, checked, and then bound. A null goes through
    // bindNull because bindText and bindLong take non-null values.
    val _tmpAdminReply: String? = entity.adminReply
    if (_tmpAdminReply == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpAdminReply)
    }
    val _tmpAdminReplyAuthor: String? = entity.adminReplyAuthor
    if (_tmpAdminReplyAuthor == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpAdminReplyAuthor)
    }
    // adminRepliedAt is a nullable Long: a present value is bound with bindLong and an absent one
    // with bindNull.
    val _tmpAdminRepliedAt: Long? = entity.adminRepliedAt
    if (_tmpAdminRepliedAt == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpAdminRepliedAt)
    }
    statement.bindLong(16, entity.upvotes.toLong())
    statement.bindLong(17, entity.createdAt)
  }
}
