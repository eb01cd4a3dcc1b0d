/*
 * Writes every column of one QuoteEntity over the row in the quotes table that has the same id.
 * Room's base update adapter prepares the SQL from createQuery and then calls bind to fill its 44
 * positional placeholders before it runs the statement. The column order in the SQL string and the
 * index used for each field in bind must therefore stay in step. Nullable fields are written as
 * SQL NULL, booleans as 0 or 1, and Int fields are widened to Long.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class QuoteEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<QuoteEntity>() {
  /**
   * UPDATE OR ABORT makes a constraint violation stop this statement with an error and undo its
   * changes, rather than replacing or ignoring. The 43 SET placeholders come first, and the WHERE
   * id placeholder is the 44th. An id that matches no row leaves the table untouched, so zero rows
   * change.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `quotes` SET `id` = ?,`requestId` = ?,`proId` = ?,`proName` = ?,`proTier` = ?,`laborCost` = ?,`materialsCost` = ?,`totalCost` = ?,`estimatedDays` = ?,`message` = ?,`createdAt` = ?,`status` = ?,`completionMediaUris` = ?,`completionNotes` = ?,`completedAt` = ?,`escrowStatus` = ?,`escrowPaymentMethod` = ?,`escrowAmount` = ?,`escrowCommissionDeducted` = ?,`escrowNetToPro` = ?,`escrowPaidAt` = ?,`escrowReleasedAt` = ?,`clientSignatureData` = ?,`clientSignedAt` = ?,`signatureVerificationHash` = ?,`disputeReason` = ?,`disputeEvidenceUrl` = ?,`disputeOpenedAt` = ?,`disputeResolutionStatus` = ?,`disputeResolutionNotes` = ?,`warrantyValidUntil` = ?,`warrantyCertificateCode` = ?,`proTransitStatus` = ?,`proTransitEtaMinutes` = ?,`proTransitStartedAt` = ?,`calloutFee` = ?,`calloutFeeDeductible` = ?,`arrivalPin` = ?,`proDefenseNotes` = ?,`proDefenseEvidenceUrl` = ?,`proInsuranceClaimStatus` = ?,`proDefenseSubmittedAt` = ?,`proInsurancePayoutAmount` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: QuoteEntity) {
    // SQLite numbers placeholders from 1 in the order they appear, so index 1 is the id column in
    // SET. The same id is bound again at 44 for WHERE, so the key is rewritten with the value it
    // already has and never changes here.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.requestId)
    statement.bindText(3, entity.proId)
    statement.bindText(4, entity.proName)
    statement.bindText(5, entity.proTier)
    statement.bindDouble(6, entity.laborCost)
    statement.bindDouble(7, entity.materialsCost)
    statement.bindDouble(8, entity.totalCost)
    // bindLong takes a Long, so the Int day count is widened; 5 days binds as 5L.
    statement.bindLong(9, entity.estimatedDays.toLong())
    statement.bindText(10, entity.message)
    statement.bindLong(11, entity.createdAt)
    statement.bindText(12, entity.status)
    statement.bindText(13, entity.completionMediaUris)
    statement.bindText(14, entity.completionNotes)
    // Copying the nullable property into a local lets the compiler smart-cast it to Long in the
    // else branch. A null completedAt sets column 15 to NULL, overwriting any stored timestamp
    // instead of keeping it.
    val _tmpCompletedAt: Long? = entity.completedAt
    if (_tmpCompletedAt == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpCompletedAt)
    }
    statement.bindText(16, entity.escrowStatus)
    statement.bindText(17, entity.escrowPaymentMethod)
    statement.bindDouble(18, entity.escrowAmount)
    statement.bindDouble(19, entity.escrowCommissionDeducted)
    statement.bindDouble(20, entity.escrowNetToPro)
    val _tmpEscrowPaidAt: Long? = entity.escrowPaidAt
    if (_tmpEscrowPaidAt == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpEscrowPaidAt)
    }
    val _tmpEscrowReleasedAt: Long? = entity.escrowReleasedAt
    if (_tmpEscrowReleasedAt == null) {
      statement.bindNull(22)
    } else {
      statement.bindLong(22, _tmpEscrowReleasedAt)
    }
    val _tmpClientSignatureData: String? = entity.clientSignatureData
    if (_tmpClientSignatureData == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpClientSignatureData)
    }
    val _tmpClientSignedAt: Long? = entity.clientSignedAt
    if (_tmpClientSignedAt == null) {
      statement.bindNull(24)
    } else {
      statement.bindLong(24, _tmpClientSignedAt)
    }
    val _tmpSignatureVerificationHash: String? = entity.signatureVerificationHash
    if (_tmpSignatureVerificationHash == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpSignatureVerificationHash)
    }
    val _tmpDisputeReason: String? = entity.disputeReason
    if (_tmpDisputeReason == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpDisputeReason)
    }
    val _tmpDisputeEvidenceUrl: String? = entity.disputeEvidenceUrl
    if (_tmpDisputeEvidenceUrl == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, _tmpDisputeEvidenceUrl)
    }
    val _tmpDisputeOpenedAt: Long? = entity.disputeOpenedAt
    if (_tmpDisputeOpenedAt == null) {
      statement.bindNull(28)
    } else {
      statement.bindLong(28, _tmpDisputeOpenedAt)
    }
    val _tmpDisputeResolutionStatus: String? = entity.disputeResolutionStatus
    if (_tmpDisputeResolutionStatus == null) {
      statement.bindNull(29)
    } else {
      statement.bindText(29, _tmpDisputeResolutionStatus)
    }
    val _tmpDisputeResolutionNotes: String? = entity.disputeResolutionNotes
    if (_tmpDisputeResolutionNotes == null) {
      statement.bindNull(30)
    } else {
      statement.bindText(30, _tmpDisputeResolutionNotes)
    }
    val _tmpWarrantyValidUntil: Long? = entity.warrantyValidUntil
    if (_tmpWarrantyValidUntil == null) {
      statement.bindNull(31)
    } else {
      statement.bindLong(31, _tmpWarrantyValidUntil)
    }
    val _tmpWarrantyCertificateCode: String? = entity.warrantyCertificateCode
    if (_tmpWarrantyCertificateCode == null) {
      statement.bindNull(32)
    } else {
      statement.bindText(32, _tmpWarrantyCertificateCode)
    }
    // Unlike the nullable timestamps around them, transit status and ETA are non-null and are
    // always written; the ETA Int is widened to Long.
    statement.bindText(33, entity.proTransitStatus)
    statement.bindLong(34, entity.proTransitEtaMinutes.toLong())
    val _tmpProTransitStartedAt: Long? = entity.proTransitStartedAt
    if (_tmpProTransitStartedAt == null) {
      statement.bindNull(35)
    } else {
      statement.bindLong(35, _tmpProTransitStartedAt)
    }
    statement.bindDouble(36, entity.calloutFee)
    // SQLite has no boolean type, so the flag is stored as an integer: true binds 1 and false
    // binds 0 at index 37.
    val _tmp: Int = if (entity.calloutFeeDeductible) 1 else 0
    statement.bindLong(37, _tmp.toLong())
    statement.bindText(38, entity.arrivalPin)
    val _tmpProDefenseNotes: String? = entity.proDefenseNotes
    if (_tmpProDefenseNotes == null) {
      statement.bindNull(39)
    } else {
      statement.bindText(39, _tmpProDefenseNotes)
    }
    val _tmpProDefenseEvidenceUrl: String? = entity.proDefenseEvidenceUrl
    if (_tmpProDefenseEvidenceUrl == null) {
      statement.bindNull(40)
    } else {
      statement.bindText(40, _tmpProDefenseEvidenceUrl)
    }
    val _tmpProInsuranceClaimStatus: String? = entity.proInsuranceClaimStatus
    if (_tmpProInsuranceClaimStatus == null) {
      statement.bindNull(41)
    } else {
      statement.bindText(41, _tmpProInsuranceClaimStatus)
    }
    val _tmpProDefenseSubmittedAt: Long? = entity.proDefenseSubmittedAt
    if (_tmpProDefenseSubmittedAt == null) {
      statement.bindNull(42)
    } else {
      statement.bindLong(42, _tmpProDefenseSubmittedAt)
    }
    statement.bindDouble(43, entity.proInsurancePayoutAmount)
    // The 44th placeholder belongs to the WHERE clause, so this value decides which row is updated
    // and must be the entity's own id.
    statement.bindText(44, entity.id)
  }
}
