/*
 * Writes a UserAccountEntity into user_accounts with INSERT OR IGNORE. When the row clashes with a
 * unique or primary-key constraint, SQLite skips it without an error and leaves the stored row as
 * it was. Its binding is identical to UserAccountEntityInsertAdapter, which replaces on conflict
 * instead, so the two column lists and bind orders must be kept in step.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class UserAccountIgnoreInsertAdapter : EntityInsertAdapter<UserAccountEntity>() {
  /**
   * A clash is skipped rather than raised as an error. Inserting an account that already exists
   * therefore leaves every stored column untouched, even where this entity's values differ.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `user_accounts` (`id`,`email`,`passwordHash`,`name`,`role`,`createdAt`,`businessName`,`nifCif`,`category`,`liabilityInsuranceNumber`,`licenseOrCertificate`,`phone`,`neighborhood`,`verificationStatus`,`hourlyRate`,`emergency24h`,`bio`,`isTrialActive`,`trialTier`,`trialEndsAt`,`subscriptionPaidUntil`,`isPaymentOverdue`,`lastPaymentDate`,`dniDocumentRef`,`taxRegistrationRef`,`insurancePolicyRef`,`kycStatus`,`kycReviewNotes`,`kycSubmittedAt`,`calloutFee`,`calloutFeeDeductible`,`dni`,`postalCode`,`isClientAutoVerified`,`clientVerificationScore`,`clientVerificationBadge`,`clientVerificationDetails`,`clientVerifiedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices run from 1 to 38 in the column order above. Every column except clientVerifiedAt comes
   * from a non-null property and so is never bound as NULL.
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
    // Each Boolean is stored as 1 or 0 because SQLite has no boolean type. For example,
    // isTrialActive set to false is stored as 0 at index 18.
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
    // The Int score is widened to Long for bindLong without any loss.
    statement.bindLong(35, entity.clientVerificationScore.toLong())
    statement.bindText(36, entity.clientVerificationBadge)
    statement.bindText(37, entity.clientVerificationDetails)
    // The local copy allows a smart cast to Long. A null clientVerifiedAt is bound as SQL NULL,
    // not 0.
    val _tmpClientVerifiedAt: Long? = entity.clientVerifiedAt
    if (_tmpClientVerifiedAt == null) {
      statement.bindNull(38)
    } else {
      statement.bindLong(38, _tmpClientVerifiedAt)
    }
  }
}
