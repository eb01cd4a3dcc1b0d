/*
 * Writes a QuoteEntity into the quotes table as one 43-column row, replacing any row it clashes
 * with. Room's EntityInsertAdapter base class prepares the SQL from createQuery and passes the
 * prepared statement to bind for each entity, so the column list, the count of placeholders and
 * the bind indices must line up one for one. Non-null values are bound by their Kotlin type,
 * nullable ones are bound as SQL NULL when absent, and the one Boolean is stored as 0 or 1.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class QuoteEntityInsertAdapter : EntityInsertAdapter<QuoteEntity>() {
  /**
   * OR REPLACE means a clash with a primary-key or unique constraint deletes the old row and
   * inserts this one whole, so every column is rewritten from the entity rather than merged with
   * what was stored. The order of names here fixes the parameter indices used in bind: the 13th
   * name, completionMediaUris, is bound at index 13.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `quotes` (`id`,`requestId`,`proId`,`proName`,`proTier`,`laborCost`,`materialsCost`,`totalCost`,`estimatedDays`,`message`,`createdAt`,`status`,`completionMediaUris`,`completionNotes`,`completedAt`,`escrowStatus`,`escrowPaymentMethod`,`escrowAmount`,`escrowCommissionDeducted`,`escrowNetToPro`,`escrowPaidAt`,`escrowReleasedAt`,`clientSignatureData`,`clientSignedAt`,`signatureVerificationHash`,`disputeReason`,`disputeEvidenceUrl`,`disputeOpenedAt`,`disputeResolutionStatus`,`disputeResolutionNotes`,`warrantyValidUntil`,`warrantyCertificateCode`,`proTransitStatus`,`proTransitEtaMinutes`,`proTransitStartedAt`,`calloutFee`,`calloutFeeDeductible`,`arrivalPin`,`proDefenseNotes`,`proDefenseEvidenceUrl`,`proInsuranceClaimStatus`,`proDefenseSubmittedAt`,`proInsurancePayoutAmount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices are 1-based and run from 1 to 43 with no gaps. Binding to the wrong index can silently
   * put a value in the wrong column, so a new column needs its name, one more '?' and a bind call
   * at the same position.
   */
  protected override fun bind(statement: SQLiteStatement, entity: QuoteEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.requestId)
    statement.bindText(3, entity.proId)
    statement.bindText(4, entity.proName)
    statement.bindText(5, entity.proTier)
    statement.bindDouble(6, entity.laborCost)
    statement.bindDouble(7, entity.materialsCost)
    statement.bindDouble(8, entity.totalCost)
    // estimatedDays is an Int widened to Long because bindLong only takes a Long, and the widening
    // never loses a value.
    statement.bindLong(9, entity.estimatedDays.toLong())
    statement.bindText(10, entity.message)
    statement.bindLong(11, entity.createdAt)
    statement.bindText(12, entity.status)
    statement.bindText(13, entity.completionMediaUris)
    statement.bindText(14, entity.completionNotes)
    // Copying the nullable property into a local lets Kotlin smart-cast it to Long in the else
    // branch. A null is stored as SQL NULL rather than 0, so a missing value stays distinct from
    // timestamp 0.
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
    // The same null-or-value pattern repeats for every nullable column through index 42. Only the
    // bind call changes with the type: bindLong for Long? and bindText for String?.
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
    // proTransitStatus is non-null and bound straight with bindText, so this column is never
    // stored as NULL. The same holds for arrivalPin at index 38.
    statement.bindText(33, entity.proTransitStatus)
    // The ETA widens from Int to Long, so 25 minutes is stored as the integer 25.
    statement.bindLong(34, entity.proTransitEtaMinutes.toLong())
    val _tmpProTransitStartedAt: Long? = entity.proTransitStartedAt
    if (_tmpProTransitStartedAt == null) {
      statement.bindNull(35)
    } else {
      statement.bindLong(35, _tmpProTransitStartedAt)
    }
    statement.bindDouble(36, entity.calloutFee)
    // SQLite has no boolean type, so true is stored as 1 and false as 0.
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
    // proInsurancePayoutAmount is a non-null Double, so an absent payout can only be stored as a
    // number and never as NULL. This differs from the claim status at index 41, which can be NULL.
    statement.bindDouble(43, entity.proInsurancePayoutAmount)
  }
}
