/*
 * Writes every column of one UserAccountEntity over the user_accounts row that has the same id.
 * Room's base update adapter compiles the SQL from createQuery and calls bind to fill its 39
 * placeholders. The 38 SET columns come first in order, followed by id for the WHERE clause.
 * Adding or moving a column means changing both the string and the bind indices together.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class UserAccountEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<UserAccountEntity>() {
  /**
   * OR ABORT makes a constraint failure stop this statement with an error and undo its partial
   * changes. An id with no matching row changes nothing.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `user_accounts` SET `id` = ?,`email` = ?,`passwordHash` = ?,`name` = ?,`role` = ?,`createdAt` = ?,`businessName` = ?,`nifCif` = ?,`category` = ?,`liabilityInsuranceNumber` = ?,`licenseOrCertificate` = ?,`phone` = ?,`neighborhood` = ?,`verificationStatus` = ?,`hourlyRate` = ?,`emergency24h` = ?,`bio` = ?,`isTrialActive` = ?,`trialTier` = ?,`trialEndsAt` = ?,`subscriptionPaidUntil` = ?,`isPaymentOverdue` = ?,`lastPaymentDate` = ?,`dniDocumentRef` = ?,`taxRegistrationRef` = ?,`insurancePolicyRef` = ?,`kycStatus` = ?,`kycReviewNotes` = ?,`kycSubmittedAt` = ?,`calloutFee` = ?,`calloutFeeDeductible` = ?,`dni` = ?,`postalCode` = ?,`isClientAutoVerified` = ?,`clientVerificationScore` = ?,`clientVerificationBadge` = ?,`clientVerificationDetails` = ?,`clientVerifiedAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: UserAccountEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.email)
    statement.bindText(3, entity.passwordHash)
    statement.bindText(4, entity.name)
    statement.bindText(5, entity.role)
    statement.bindLong(6, entity.createdAt)
    statement.bindText(7, entity.businessName)
    statement.bindText(8, entity.nifCif)
    statement.bindText(9, entity.category)
    statement.bindText(10, entity.liabilityInsuranceNumber)
    statement.bindText(11, entity.licenseOrCertificate)
    statement.bindText(12, entity.phone)
    statement.bindText(13, entity.neighborhood)
    statement.bindText(14, entity.verificationStatus)
    statement.bindDouble(15, entity.hourlyRate)
    // Booleans become integers because SQLite has no boolean type: emergency24h true binds 1 at
    // index 16 and false binds 0. The same pattern is used at 18, 22, 31 and 34.
    val _tmp: Int = if (entity.emergency24h) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    statement.bindText(17, entity.bio)
    val _tmp_1: Int = if (entity.isTrialActive) 1 else 0
    statement.bindLong(18, _tmp_1.toLong())
    statement.bindText(19, entity.trialTier)
    // These timestamps are non-null Longs, so they are always written as values and never as NULL.
    statement.bindLong(20, entity.trialEndsAt)
    statement.bindLong(21, entity.subscriptionPaidUntil)
    val _tmp_2: Int = if (entity.isPaymentOverdue) 1 else 0
    statement.bindLong(22, _tmp_2.toLong())
    statement.bindLong(23, entity.lastPaymentDate)
    statement.bindText(24, entity.dniDocumentRef)
    statement.bindText(25, entity.taxRegistrationRef)
    statement.bindText(26, entity.insurancePolicyRef)
    statement.bindText(27, entity.kycStatus)
    statement.bindText(28, entity.kycReviewNotes)
    statement.bindLong(29, entity.kycSubmittedAt)
    statement.bindDouble(30, entity.calloutFee)
    val _tmp_3: Int = if (entity.calloutFeeDeductible) 1 else 0
    statement.bindLong(31, _tmp_3.toLong())
    statement.bindText(32, entity.dni)
    statement.bindText(33, entity.postalCode)
    val _tmp_4: Int = if (entity.isClientAutoVerified) 1 else 0
    statement.bindLong(34, _tmp_4.toLong())
    // The Int score is widened to Long for bindLong; a score of 80 binds as 80L.
    statement.bindLong(35, entity.clientVerificationScore.toLong())
    statement.bindText(36, entity.clientVerificationBadge)
    statement.bindText(37, entity.clientVerificationDetails)
    // clientVerifiedAt is the only nullable field here. A null value sets column 38 to NULL,
    // overwriting any earlier timestamp.
    val _tmpClientVerifiedAt: Long? = entity.clientVerifiedAt
    if (_tmpClientVerifiedAt == null) {
      statement.bindNull(38)
    } else {
      statement.bindLong(38, _tmpClientVerifiedAt)
    }
    // The id is bound a second time for the WHERE placeholder, so the row's key is set to the
    // value it already has.
    statement.bindText(39, entity.id)
  }
}
