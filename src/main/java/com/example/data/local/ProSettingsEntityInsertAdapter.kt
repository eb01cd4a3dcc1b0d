/*
 * Writes a ProSettingsEntity into pro_settings as one 28-column row, replacing any row it clashes
 * with. The base adapter prepares createQuery's SQL and passes the statement to bind for each
 * entity, so column names, placeholders and bind indices must line up one for one. Every field
 * here is non-null, so no column is ever bound as NULL.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class ProSettingsEntityInsertAdapter : EntityInsertAdapter<ProSettingsEntity>() {
  /**
   * OR REPLACE deletes a clashing row and inserts this one in full, so every entity value
   * overwrites whatever was stored before.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `pro_settings` (`id`,`proName`,`businessName`,`specialty`,`subscriptionTier`,`monthlyFee`,`totalRevenueGenerated`,`totalJobsCompleted`,`commissionSaved`,`renewalDateText`,`isAutoRenewEnabled`,`availabilityStatus`,`isTrialActive`,`trialTier`,`trialEndsAt`,`trialDaysRemaining`,`subscriptionPaidUntil`,`isPaymentOverdue`,`lastPaymentDate`,`kycStatus`,`kycReviewNotes`,`dniDocumentRef`,`insurancePolicyRef`,`taxRegistrationRef`,`calloutFee`,`calloutFeeDeductible`,`fiscalTaxType`,`fiscalTaxRate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ProSettingsEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.proName)
    statement.bindText(3, entity.businessName)
    statement.bindText(4, entity.specialty)
    statement.bindText(5, entity.subscriptionTier)
    statement.bindDouble(6, entity.monthlyFee)
    statement.bindDouble(7, entity.totalRevenueGenerated)
    statement.bindLong(8, entity.totalJobsCompleted.toLong())
    statement.bindDouble(9, entity.commissionSaved)
    statement.bindText(10, entity.renewalDateText)
    // Each Boolean goes through a 0/1 Int because SQLite has no boolean type. For example,
    // isAutoRenewEnabled set to true becomes 1 at index 11, and the same rule applies at indices
    // 13, 18 and 26.
    val _tmp: Int = if (entity.isAutoRenewEnabled) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    statement.bindText(12, entity.availabilityStatus)
    val _tmp_1: Int = if (entity.isTrialActive) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    statement.bindText(14, entity.trialTier)
    // trialEndsAt, subscriptionPaidUntil and lastPaymentDate are non-null Longs bound directly.
    // trialDaysRemaining is an Int widened to Long.
    statement.bindLong(15, entity.trialEndsAt)
    statement.bindLong(16, entity.trialDaysRemaining.toLong())
    statement.bindLong(17, entity.subscriptionPaidUntil)
    val _tmp_2: Int = if (entity.isPaymentOverdue) 1 else 0
    statement.bindLong(18, _tmp_2.toLong())
    statement.bindLong(19, entity.lastPaymentDate)
    statement.bindText(20, entity.kycStatus)
    statement.bindText(21, entity.kycReviewNotes)
    statement.bindText(22, entity.dniDocumentRef)
    statement.bindText(23, entity.insurancePolicyRef)
    statement.bindText(24, entity.taxRegistrationRef)
    statement.bindDouble(25, entity.calloutFee)
    val _tmp_3: Int = if (entity.calloutFeeDeductible) 1 else 0
    statement.bindLong(26, _tmp_3.toLong())
    statement.bindText(27, entity.fiscalTaxType)
    statement.bindDouble(28, entity.fiscalTaxRate)
  }
}
