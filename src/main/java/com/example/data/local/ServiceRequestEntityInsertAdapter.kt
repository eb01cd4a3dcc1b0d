/*
 * Inserts a ServiceRequestEntity into service_requests with INSERT OR REPLACE. Its binding matches
 * indexes 1 to 15 of ServiceRequestEntityUpdateAdapter, which updates by id instead, so column
 * changes must be applied to both adapters.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ServiceRequestEntityInsertAdapter : EntityInsertAdapter<ServiceRequestEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `service_requests` (`id`,`clientName`,`category`,`title`,`description`,`urgency`,`address`,`postalCode`,`budgetEstimate`,`status`,`createdAt`,`acceptedQuoteId`,`latitude`,`longitude`,`mediaUris`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ServiceRequestEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.clientName)
    statement.bindText(3, entity.category)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.description)
    statement.bindText(6, entity.urgency)
    statement.bindText(7, entity.address)
    statement.bindText(8, entity.postalCode)
    // budgetEstimate is stored as a floating-point value.
    statement.bindDouble(9, entity.budgetEstimate)
    statement.bindText(10, entity.status)
    statement.bindLong(11, entity.createdAt)
    // acceptedQuoteId is nullable. When there is no accepted quote, it is stored as SQL NULL.
    val _tmpAcceptedQuoteId: String? = entity.acceptedQuoteId
    if (_tmpAcceptedQuoteId == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpAcceptedQuoteId)
    }
    // latitude and longitude are bound as doubles, and mediaUris as a single text value.
    statement.bindDouble(13, entity.latitude)
    statement.bindDouble(14, entity.longitude)
    statement.bindText(15, entity.mediaUris)
  }
}
