/*
 * Writes a UserAccountEntity into user_accounts as a 38-column row using INSERT OR REPLACE, so a
 * clash on a unique or primary key deletes the stored row and inserts this one whole. The base
 * adapter prepares createQuery's SQL and calls bind for each entity, so the column order, the 38
 * placeholders and the bind indices must agree. UserAccountIgnoreInsertAdapter writes the same
 * columns in the same order and differs only in its conflict rule, so any column change must be
 * made in both.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class UserAccountEntityInsertAdapter : EntityInsertAdapter<UserAccountEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `user_accounts` (`id`,`email`,`passwordHash`,`name`,`role`,`createdAt`,`businessName`,`nifCif`,`category`,`liabilityInsuranceNumber`,`licenseOrCertificate`,`phone`,`neighborhood`,`verificationStatus`,`hourlyRate`,`emergency24h`,`bio`,`isTrialActive`,`trialTier`,`trialEndsAt`,`subscriptionPaidUntil`,`isPaymentOverdue`,`lastPaymentDate`,`dniDocumentRef`,`taxRegistrationRef`,`insurancePolicyRef`,`kycStatus`,`kycReviewNotes`,`kycSubmittedAt`,`calloutFee`,`calloutFeeDeductible`,`dni`,`postalCode`,`isClientAutoVerified`,`clientVerificationScore`,`clientVerificationBadge`,`clientVerificationDetails`,`clientVerifiedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Every column except clientVerifiedAt is bound from a non-null property, so only index 38 can
   * ever hold NULL.
   */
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
    // Booleans become 1 or 0 because SQLite has no boolean type. This applies to emergency24h at
    // 16, isTrialActive at 18, isPaymentOverdue at 22, calloutFeeDeductible at 31 and
    // isClientAutoVerified at 34.
    val _tmp: Int = if (entity.emergency24h) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    statement.bindText(17, entity.bio)
    val _tmp_1: Int = if (entity.isTrialActive) 1 else 0
    statement.bindLong(18, _tmp_1.toLong())
    statement.bindText(19, entity.trialTier)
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
    // clientVerificationScore is an Int widened to Long, so a score of 85 is stored as the integer
    // 85.
    statement.bindLong(35, entity.clientVerificationScore.toLong())
    statement.bindText(36, entity.clientVerificationBadge)
    statement.bindText(37, entity.clientVerificationDetails)
    // Copying to a local lets Kotlin smart-cast the Long? in the else branch. A null is stored as
    // SQL NULL instead of 0.
    val _tmpClientVerifiedAt: Long? = entity.clientVerifiedAt
    if (_tmpClientVerifiedAt == null) {
      statement.bindNull(38)
    } else {
      statement.bindLong(38, _tmpClientVerifiedAt)
    }
  }
}
