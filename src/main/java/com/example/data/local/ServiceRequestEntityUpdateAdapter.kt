/*
 * Updates an existing service_requests row from a ServiceRequestEntity, matching it by id. The SET
 * list rewrites all fifteen columns. UPDATE OR ABORT makes a constraint violation fail the
 * statement and undo its changes.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class ServiceRequestEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<ServiceRequestEntity>()
    {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `service_requests` SET `id` = ?,`clientName` = ?,`category` = ?,`title` = ?,`description` = ?,`urgency` = ?,`address` = ?,`postalCode` = ?,`budgetEstimate` = ?,`status` = ?,`createdAt` = ?,`acceptedQuoteId` = ?,`latitude` = ?,`longitude` = ?,`mediaUris` = ? WHERE `id` = ?"

  /**
   * Indexes 1 to 15 feed the SET values and index 16 feeds the WHERE clause, so the entity's id is
   * bound twice.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ServiceRequestEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.clientName)
    statement.bindText(3, entity.category)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.description)
    statement.bindText(6, entity.urgency)
    statement.bindText(7, entity.address)
    statement.bindText(8, entity.postalCode)
    statement.bindDouble(9, entity.budgetEstimate)
    statement.bindText(10, entity.status)
    statement.bindLong(11, entity.createdAt)
    val _tmpAcceptedQuoteId: String? = entity.acceptedQuoteId
    if (_tmpAcceptedQuoteId == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpAcceptedQuoteId)
    }
    statement.bindDouble(13, entity.latitude)
    statement.bindDouble(14, entity.longitude)
    statement.bindText(15, entity.mediaUris)
    // If no row has this id, the update changes nothing and inserts nothing.
    statement.bindText(16, entity.id)
  }
}
