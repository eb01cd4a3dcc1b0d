/*
 * Maps an InvoiceEntity onto one row of the invoices table for Room's insert calls. Room takes the
 * SQL from createQuery, and for each entity it inserts it calls bind to fill that statement's
 * placeholders before running it.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class InvoiceInsertAdapter() : EntityInsertAdapter<InvoiceEntity>() {
  /**
   * The column names and the 35 placeholders must stay in the same order as the indices used in
   * bind, so a new column needs a name, a ? and a bind call at the matching position. OR REPLACE
   * deletes any row that clashes on a unique or primary-key constraint and writes the new one, so
   * the insert does not fail.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `invoices` (`id`,`requestId`,`proId`,`proName`,`proBusinessName`,`proTaxId`,`proPhone`,`proInsurancePolicy`,`clientName`,`clientEmail`,`clientAddress`,`serviceTitle`,`category`,`laborCost`,`materialsCost`,`subtotal`,`taxType`,`vatRate`,`vatAmount`,`total`,`paymentMethod`,`paymentDate`,`status`,`warrantyMonths`,`legalNotes`,`invoiceSeries`,`sequentialNumber`,`issueDate`,`operationDate`,`proAddress`,`clientTaxId`,`irpfRate`,`irpfAmount`,`paymentAccountIban`,`verifactuCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: InvoiceEntity) {
    // Indices are 1-based and follow the column list, so index 1 is id and index 35 is
    // verifactuCode.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.requestId)
    statement.bindText(3, entity.proId)
    statement.bindText(4, entity.proName)
    statement.bindText(5, entity.proBusinessName)
    statement.bindText(6, entity.proTaxId)
    statement.bindText(7, entity.proPhone)
    statement.bindText(8, entity.proInsurancePolicy)
    statement.bindText(9, entity.clientName)
    statement.bindText(10, entity.clientEmail)
    statement.bindText(11, entity.clientAddress)
    statement.bindText(12, entity.serviceTitle)
    statement.bindText(13, entity.category)
    // Money amounts and rates are bound as doubles, so they are stored as floating-point values.
    statement.bindDouble(14, entity.laborCost)
    statement.bindDouble(15, entity.materialsCost)
    statement.bindDouble(16, entity.subtotal)
    statement.bindText(17, entity.taxType)
    statement.bindDouble(18, entity.vatRate)
    statement.bindDouble(19, entity.vatAmount)
    statement.bindDouble(20, entity.total)
    statement.bindText(21, entity.paymentMethod)
    statement.bindText(22, entity.paymentDate)
    statement.bindText(23, entity.status)
    // Int fields are widened with toLong because the statement binds integers as 64-bit values, so
    // 12 becomes 12L with no change in value.
    statement.bindLong(24, entity.warrantyMonths.toLong())
    statement.bindText(25, entity.legalNotes)
    statement.bindText(26, entity.invoiceSeries)
    statement.bindLong(27, entity.sequentialNumber.toLong())
    statement.bindText(28, entity.issueDate)
    statement.bindText(29, entity.operationDate)
    statement.bindText(30, entity.proAddress)
    statement.bindText(31, entity.clientTaxId)
    statement.bindDouble(32, entity.irpfRate)
    statement.bindDouble(33, entity.irpfAmount)
    statement.bindText(34, entity.paymentAccountIban)
    statement.bindText(35, entity.verifactuCode)
  }
}
