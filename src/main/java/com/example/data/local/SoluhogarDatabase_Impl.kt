package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("ANNOTATION", "ANNOTATION_TARGETS", "DEPRECATION")
@Generated(value = ["androidx.room.RoomProcessor"])
class SoluhogarDatabase_Impl : SoluhogarDatabase() {
  private val _soluhogarDao: Lazy<SoluhogarDao> = lazy {
    SoluhogarDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(24, "4f2b86987f54bfb4e737733a85c1b796", "53918eeda93caf4fc7ef3177d1fc9bc0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `professionals` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `businessName` TEXT NOT NULL, `category` TEXT NOT NULL, `tier` TEXT NOT NULL, `rating` REAL NOT NULL, `reviewCount` INTEGER NOT NULL, `distanceKm` REAL NOT NULL, `hourlyRate` REAL NOT NULL, `completedJobs` INTEGER NOT NULL, `phone` TEXT NOT NULL, `emergency24h` INTEGER NOT NULL, `bio` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `availabilityStatus` TEXT NOT NULL, `tagline` TEXT NOT NULL, `profileThemeId` TEXT NOT NULL, `scheduleText` TEXT NOT NULL, `warrantyText` TEXT NOT NULL, `highlights` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_requests` (`id` TEXT NOT NULL, `clientName` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `urgency` TEXT NOT NULL, `address` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `budgetEstimate` REAL NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `acceptedQuoteId` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `mediaUris` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quotes` (`id` TEXT NOT NULL, `requestId` TEXT NOT NULL, `proId` TEXT NOT NULL, `proName` TEXT NOT NULL, `proTier` TEXT NOT NULL, `laborCost` REAL NOT NULL, `materialsCost` REAL NOT NULL, `totalCost` REAL NOT NULL, `estimatedDays` INTEGER NOT NULL, `message` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `completionMediaUris` TEXT NOT NULL, `completionNotes` TEXT NOT NULL, `completedAt` INTEGER, `escrowStatus` TEXT NOT NULL, `escrowPaymentMethod` TEXT NOT NULL, `escrowAmount` REAL NOT NULL, `escrowCommissionDeducted` REAL NOT NULL, `escrowNetToPro` REAL NOT NULL, `escrowPaidAt` INTEGER, `escrowReleasedAt` INTEGER, `clientSignatureData` TEXT, `clientSignedAt` INTEGER, `signatureVerificationHash` TEXT, `disputeReason` TEXT, `disputeEvidenceUrl` TEXT, `disputeOpenedAt` INTEGER, `disputeResolutionStatus` TEXT, `disputeResolutionNotes` TEXT, `warrantyValidUntil` INTEGER, `warrantyCertificateCode` TEXT, `proTransitStatus` TEXT NOT NULL, `proTransitEtaMinutes` INTEGER NOT NULL, `proTransitStartedAt` INTEGER, `calloutFee` REAL NOT NULL, `calloutFeeDeductible` INTEGER NOT NULL, `arrivalPin` TEXT NOT NULL, `proDefenseNotes` TEXT, `proDefenseEvidenceUrl` TEXT, `proInsuranceClaimStatus` TEXT, `proDefenseSubmittedAt` INTEGER, `proInsurancePayoutAmount` REAL NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pro_settings` (`id` TEXT NOT NULL, `proName` TEXT NOT NULL, `businessName` TEXT NOT NULL, `specialty` TEXT NOT NULL, `subscriptionTier` TEXT NOT NULL, `monthlyFee` REAL NOT NULL, `totalRevenueGenerated` REAL NOT NULL, `totalJobsCompleted` INTEGER NOT NULL, `commissionSaved` REAL NOT NULL, `renewalDateText` TEXT NOT NULL, `isAutoRenewEnabled` INTEGER NOT NULL, `availabilityStatus` TEXT NOT NULL, `isTrialActive` INTEGER NOT NULL, `trialTier` TEXT NOT NULL, `trialEndsAt` INTEGER NOT NULL, `trialDaysRemaining` INTEGER NOT NULL, `subscriptionPaidUntil` INTEGER NOT NULL, `isPaymentOverdue` INTEGER NOT NULL, `lastPaymentDate` INTEGER NOT NULL, `kycStatus` TEXT NOT NULL, `kycReviewNotes` TEXT NOT NULL, `dniDocumentRef` TEXT NOT NULL, `insurancePolicyRef` TEXT NOT NULL, `taxRegistrationRef` TEXT NOT NULL, `calloutFee` REAL NOT NULL, `calloutFeeDeductible` INTEGER NOT NULL, `fiscalTaxType` TEXT NOT NULL, `fiscalTaxRate` REAL NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `direct_chat_messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `proId` TEXT NOT NULL, `proName` TEXT NOT NULL, `clientName` TEXT NOT NULL, `requestId` TEXT, `requestTitle` TEXT, `senderRole` TEXT NOT NULL, `messageText` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `translatedText` TEXT, `sourceLanguageCode` TEXT, `targetLanguageCode` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reviews` (`id` TEXT NOT NULL, `proId` TEXT NOT NULL, `clientName` TEXT NOT NULL, `rating` INTEGER NOT NULL, `comment` TEXT NOT NULL, `serviceTitle` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isVerifiedClient` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_accounts` (`id` TEXT NOT NULL, `email` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `businessName` TEXT NOT NULL, `nifCif` TEXT NOT NULL, `category` TEXT NOT NULL, `liabilityInsuranceNumber` TEXT NOT NULL, `licenseOrCertificate` TEXT NOT NULL, `phone` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `verificationStatus` TEXT NOT NULL, `hourlyRate` REAL NOT NULL, `emergency24h` INTEGER NOT NULL, `bio` TEXT NOT NULL, `isTrialActive` INTEGER NOT NULL, `trialTier` TEXT NOT NULL, `trialEndsAt` INTEGER NOT NULL, `subscriptionPaidUntil` INTEGER NOT NULL, `isPaymentOverdue` INTEGER NOT NULL, `lastPaymentDate` INTEGER NOT NULL, `dniDocumentRef` TEXT NOT NULL, `taxRegistrationRef` TEXT NOT NULL, `insurancePolicyRef` TEXT NOT NULL, `kycStatus` TEXT NOT NULL, `kycReviewNotes` TEXT NOT NULL, `kycSubmittedAt` INTEGER NOT NULL, `calloutFee` REAL NOT NULL, `calloutFeeDeductible` INTEGER NOT NULL, `dni` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `isClientAutoVerified` INTEGER NOT NULL, `clientVerificationScore` INTEGER NOT NULL, `clientVerificationBadge` TEXT NOT NULL, `clientVerificationDetails` TEXT NOT NULL, `clientVerifiedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `invoices` (`id` TEXT NOT NULL, `requestId` TEXT NOT NULL, `proId` TEXT NOT NULL, `proName` TEXT NOT NULL, `proBusinessName` TEXT NOT NULL, `proTaxId` TEXT NOT NULL, `proPhone` TEXT NOT NULL, `proInsurancePolicy` TEXT NOT NULL, `clientName` TEXT NOT NULL, `clientEmail` TEXT NOT NULL, `clientAddress` TEXT NOT NULL, `serviceTitle` TEXT NOT NULL, `category` TEXT NOT NULL, `laborCost` REAL NOT NULL, `materialsCost` REAL NOT NULL, `subtotal` REAL NOT NULL, `taxType` TEXT NOT NULL, `vatRate` REAL NOT NULL, `vatAmount` REAL NOT NULL, `total` REAL NOT NULL, `paymentMethod` TEXT NOT NULL, `paymentDate` TEXT NOT NULL, `status` TEXT NOT NULL, `warrantyMonths` INTEGER NOT NULL, `legalNotes` TEXT NOT NULL, `invoiceSeries` TEXT NOT NULL, `sequentialNumber` INTEGER NOT NULL, `issueDate` TEXT NOT NULL, `operationDate` TEXT NOT NULL, `proAddress` TEXT NOT NULL, `clientTaxId` TEXT NOT NULL, `irpfRate` REAL NOT NULL, `irpfAmount` REAL NOT NULL, `paymentAccountIban` TEXT NOT NULL, `verifactuCode` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `client_favorites` (`proId` TEXT NOT NULL, `clientEmail` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`proId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `backup_snapshots` (`id` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `totalRecords` INTEGER NOT NULL, `sizeKb` REAL NOT NULL, `checksum` TEXT NOT NULL, `status` TEXT NOT NULL, `description` TEXT NOT NULL, `rawDataJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `security_audit_logs` (`id` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `actionType` TEXT NOT NULL, `actor` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `details` TEXT NOT NULL, `severity` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `repair_appointments` (`id` TEXT NOT NULL, `requestId` TEXT, `serviceTitle` TEXT NOT NULL, `category` TEXT NOT NULL, `clientName` TEXT NOT NULL, `clientEmail` TEXT NOT NULL, `clientPhone` TEXT NOT NULL, `clientAddress` TEXT NOT NULL, `proId` TEXT NOT NULL, `proName` TEXT NOT NULL, `proPhone` TEXT NOT NULL, `appointmentDate` INTEGER NOT NULL, `dateDisplay` TEXT NOT NULL, `timeSlot` TEXT NOT NULL, `notes` TEXT NOT NULL, `status` TEXT NOT NULL, `isReminderDismissed` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_configs` (`tierId` TEXT NOT NULL, `title` TEXT NOT NULL, `priceMonthly` REAL NOT NULL, `commissionPercentage` REAL NOT NULL, `commissionDescription` TEXT NOT NULL, `allowDirectChat` INTEGER NOT NULL, `allowTemplates` INTEGER NOT NULL, `allowCalendar` INTEGER NOT NULL, `allowRadarGps` INTEGER NOT NULL, `allowInvoicing` INTEGER NOT NULL, `allowSoluIA` INTEGER NOT NULL, `allowUrgent24h` INTEGER NOT NULL, `allowPriorityBadge` INTEGER NOT NULL, `durationValue` INTEGER NOT NULL, `durationUnit` TEXT NOT NULL, `durationDays` INTEGER NOT NULL, `freeTrialDays` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `isCustom` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`tierId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_notifications` (`id` TEXT NOT NULL, `targetRole` TEXT NOT NULL, `targetUserId` TEXT, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `actionRoute` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `before_after_projects` (`id` TEXT NOT NULL, `proId` TEXT NOT NULL, `proName` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `description` TEXT NOT NULL, `beforeImageUrl` TEXT NOT NULL, `afterImageUrl` TEXT NOT NULL, `durationText` TEXT NOT NULL, `costText` TEXT NOT NULL, `clientRating` REAL NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `forum_posts` (`id` TEXT NOT NULL, `authorId` TEXT NOT NULL, `authorName` TEXT NOT NULL, `authorEmail` TEXT NOT NULL, `authorRole` TEXT NOT NULL, `category` TEXT NOT NULL, `severity` TEXT NOT NULL, `appArea` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `deviceOrContextInfo` TEXT NOT NULL, `status` TEXT NOT NULL, `adminReply` TEXT, `adminReplyAuthor` TEXT, `adminRepliedAt` INTEGER, `upvotes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f2b86987f54bfb4e737733a85c1b796')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `professionals`")
        connection.execSQL("DROP TABLE IF EXISTS `service_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `quotes`")
        connection.execSQL("DROP TABLE IF EXISTS `pro_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `direct_chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `user_accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `invoices`")
        connection.execSQL("DROP TABLE IF EXISTS `client_favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `backup_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `security_audit_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `repair_appointments`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_configs`")
        connection.execSQL("DROP TABLE IF EXISTS `app_notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `before_after_projects`")
        connection.execSQL("DROP TABLE IF EXISTS `forum_posts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProfessionals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProfessionals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("businessName", TableInfo.Column("businessName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("tier", TableInfo.Column("tier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("reviewCount", TableInfo.Column("reviewCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("distanceKm", TableInfo.Column("distanceKm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("hourlyRate", TableInfo.Column("hourlyRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("completedJobs", TableInfo.Column("completedJobs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("emergency24h", TableInfo.Column("emergency24h", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("bio", TableInfo.Column("bio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("neighborhood", TableInfo.Column("neighborhood", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("availabilityStatus", TableInfo.Column("availabilityStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("tagline", TableInfo.Column("tagline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("profileThemeId", TableInfo.Column("profileThemeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("scheduleText", TableInfo.Column("scheduleText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("warrantyText", TableInfo.Column("warrantyText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfessionals.put("highlights", TableInfo.Column("highlights", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfessionals: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesProfessionals: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoProfessionals: TableInfo = TableInfo("professionals", _columnsProfessionals, _foreignKeysProfessionals, _indicesProfessionals)
        val _existingProfessionals: TableInfo = read(connection, "professionals")
        if (!_infoProfessionals.equals(_existingProfessionals)) {
          return RoomOpenDelegate.ValidationResult(false, "professionals(com.example.data.local.ProfessionalEntity).\n"
                  + " Expected:\n" + _infoProfessionals + "\n"
                  + " Found:\n" + _existingProfessionals)
        }
        val _columnsServiceRequests: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsServiceRequests.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("urgency", TableInfo.Column("urgency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("budgetEstimate", TableInfo.Column("budgetEstimate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("acceptedQuoteId", TableInfo.Column("acceptedQuoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceRequests.put("mediaUris", TableInfo.Column("mediaUris", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceRequests: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesServiceRequests: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoServiceRequests: TableInfo = TableInfo("service_requests", _columnsServiceRequests, _foreignKeysServiceRequests, _indicesServiceRequests)
        val _existingServiceRequests: TableInfo = read(connection, "service_requests")
        if (!_infoServiceRequests.equals(_existingServiceRequests)) {
          return RoomOpenDelegate.ValidationResult(false, "service_requests(com.example.data.local.ServiceRequestEntity).\n"
                  + " Expected:\n" + _infoServiceRequests + "\n"
                  + " Found:\n" + _existingServiceRequests)
        }
        val _columnsQuotes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQuotes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proTier", TableInfo.Column("proTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("laborCost", TableInfo.Column("laborCost", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("materialsCost", TableInfo.Column("materialsCost", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("totalCost", TableInfo.Column("totalCost", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("estimatedDays", TableInfo.Column("estimatedDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("completionMediaUris", TableInfo.Column("completionMediaUris", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("completionNotes", TableInfo.Column("completionNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowStatus", TableInfo.Column("escrowStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowPaymentMethod", TableInfo.Column("escrowPaymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowAmount", TableInfo.Column("escrowAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowCommissionDeducted", TableInfo.Column("escrowCommissionDeducted", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowNetToPro", TableInfo.Column("escrowNetToPro", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowPaidAt", TableInfo.Column("escrowPaidAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("escrowReleasedAt", TableInfo.Column("escrowReleasedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("clientSignatureData", TableInfo.Column("clientSignatureData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("clientSignedAt", TableInfo.Column("clientSignedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("signatureVerificationHash", TableInfo.Column("signatureVerificationHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("disputeReason", TableInfo.Column("disputeReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("disputeEvidenceUrl", TableInfo.Column("disputeEvidenceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("disputeOpenedAt", TableInfo.Column("disputeOpenedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("disputeResolutionStatus", TableInfo.Column("disputeResolutionStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("disputeResolutionNotes", TableInfo.Column("disputeResolutionNotes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("warrantyValidUntil", TableInfo.Column("warrantyValidUntil", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("warrantyCertificateCode", TableInfo.Column("warrantyCertificateCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proTransitStatus", TableInfo.Column("proTransitStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proTransitEtaMinutes", TableInfo.Column("proTransitEtaMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proTransitStartedAt", TableInfo.Column("proTransitStartedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("calloutFee", TableInfo.Column("calloutFee", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("calloutFeeDeductible", TableInfo.Column("calloutFeeDeductible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("arrivalPin", TableInfo.Column("arrivalPin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proDefenseNotes", TableInfo.Column("proDefenseNotes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proDefenseEvidenceUrl", TableInfo.Column("proDefenseEvidenceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proInsuranceClaimStatus", TableInfo.Column("proInsuranceClaimStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proDefenseSubmittedAt", TableInfo.Column("proDefenseSubmittedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("proInsurancePayoutAmount", TableInfo.Column("proInsurancePayoutAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuotes: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesQuotes: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoQuotes: TableInfo = TableInfo("quotes", _columnsQuotes, _foreignKeysQuotes, _indicesQuotes)
        val _existingQuotes: TableInfo = read(connection, "quotes")
        if (!_infoQuotes.equals(_existingQuotes)) {
          return RoomOpenDelegate.ValidationResult(false, "quotes(com.example.data.local.QuoteEntity).\n"
                  + " Expected:\n" + _infoQuotes + "\n"
                  + " Found:\n" + _existingQuotes)
        }
        val _columnsProSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProSettings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("businessName", TableInfo.Column("businessName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("specialty", TableInfo.Column("specialty", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("subscriptionTier", TableInfo.Column("subscriptionTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("monthlyFee", TableInfo.Column("monthlyFee", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("totalRevenueGenerated", TableInfo.Column("totalRevenueGenerated", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("totalJobsCompleted", TableInfo.Column("totalJobsCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("commissionSaved", TableInfo.Column("commissionSaved", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("renewalDateText", TableInfo.Column("renewalDateText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("isAutoRenewEnabled", TableInfo.Column("isAutoRenewEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("availabilityStatus", TableInfo.Column("availabilityStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("isTrialActive", TableInfo.Column("isTrialActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("trialTier", TableInfo.Column("trialTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("trialEndsAt", TableInfo.Column("trialEndsAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("trialDaysRemaining", TableInfo.Column("trialDaysRemaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("subscriptionPaidUntil", TableInfo.Column("subscriptionPaidUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("isPaymentOverdue", TableInfo.Column("isPaymentOverdue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("lastPaymentDate", TableInfo.Column("lastPaymentDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("kycStatus", TableInfo.Column("kycStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("kycReviewNotes", TableInfo.Column("kycReviewNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("dniDocumentRef", TableInfo.Column("dniDocumentRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("insurancePolicyRef", TableInfo.Column("insurancePolicyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("taxRegistrationRef", TableInfo.Column("taxRegistrationRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("calloutFee", TableInfo.Column("calloutFee", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("calloutFeeDeductible", TableInfo.Column("calloutFeeDeductible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("fiscalTaxType", TableInfo.Column("fiscalTaxType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProSettings.put("fiscalTaxRate", TableInfo.Column("fiscalTaxRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProSettings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesProSettings: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoProSettings: TableInfo = TableInfo("pro_settings", _columnsProSettings, _foreignKeysProSettings, _indicesProSettings)
        val _existingProSettings: TableInfo = read(connection, "pro_settings")
        if (!_infoProSettings.equals(_existingProSettings)) {
          return RoomOpenDelegate.ValidationResult(false, "pro_settings(com.example.data.local.ProSettingsEntity).\n"
                  + " Expected:\n" + _infoProSettings + "\n"
                  + " Found:\n" + _existingProSettings)
        }
        val _columnsDirectChatMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDirectChatMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("requestId", TableInfo.Column("requestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("requestTitle", TableInfo.Column("requestTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("senderRole", TableInfo.Column("senderRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("translatedText", TableInfo.Column("translatedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("sourceLanguageCode", TableInfo.Column("sourceLanguageCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectChatMessages.put("targetLanguageCode", TableInfo.Column("targetLanguageCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDirectChatMessages: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDirectChatMessages: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoDirectChatMessages: TableInfo = TableInfo("direct_chat_messages", _columnsDirectChatMessages, _foreignKeysDirectChatMessages, _indicesDirectChatMessages)
        val _existingDirectChatMessages: TableInfo = read(connection, "direct_chat_messages")
        if (!_infoDirectChatMessages.equals(_existingDirectChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, "direct_chat_messages(com.example.data.local.DirectChatMessageEntity).\n"
                  + " Expected:\n" + _infoDirectChatMessages + "\n"
                  + " Found:\n" + _existingDirectChatMessages)
        }
        val _columnsReviews: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReviews.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("rating", TableInfo.Column("rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("serviceTitle", TableInfo.Column("serviceTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("isVerifiedClient", TableInfo.Column("isVerifiedClient", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviews: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesReviews: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoReviews: TableInfo = TableInfo("reviews", _columnsReviews, _foreignKeysReviews, _indicesReviews)
        val _existingReviews: TableInfo = read(connection, "reviews")
        if (!_infoReviews.equals(_existingReviews)) {
          return RoomOpenDelegate.ValidationResult(false, "reviews(com.example.data.local.ReviewEntity).\n"
                  + " Expected:\n" + _infoReviews + "\n"
                  + " Found:\n" + _existingReviews)
        }
        val _columnsUserAccounts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUserAccounts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("email", TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("businessName", TableInfo.Column("businessName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("nifCif", TableInfo.Column("nifCif", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("liabilityInsuranceNumber", TableInfo.Column("liabilityInsuranceNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("licenseOrCertificate", TableInfo.Column("licenseOrCertificate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("neighborhood", TableInfo.Column("neighborhood", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("verificationStatus", TableInfo.Column("verificationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("hourlyRate", TableInfo.Column("hourlyRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("emergency24h", TableInfo.Column("emergency24h", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("bio", TableInfo.Column("bio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("isTrialActive", TableInfo.Column("isTrialActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("trialTier", TableInfo.Column("trialTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("trialEndsAt", TableInfo.Column("trialEndsAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("subscriptionPaidUntil", TableInfo.Column("subscriptionPaidUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("isPaymentOverdue", TableInfo.Column("isPaymentOverdue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("lastPaymentDate", TableInfo.Column("lastPaymentDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("dniDocumentRef", TableInfo.Column("dniDocumentRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("taxRegistrationRef", TableInfo.Column("taxRegistrationRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("insurancePolicyRef", TableInfo.Column("insurancePolicyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("kycStatus", TableInfo.Column("kycStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("kycReviewNotes", TableInfo.Column("kycReviewNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("kycSubmittedAt", TableInfo.Column("kycSubmittedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("calloutFee", TableInfo.Column("calloutFee", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("calloutFeeDeductible", TableInfo.Column("calloutFeeDeductible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("dni", TableInfo.Column("dni", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("isClientAutoVerified", TableInfo.Column("isClientAutoVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("clientVerificationScore", TableInfo.Column("clientVerificationScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("clientVerificationBadge", TableInfo.Column("clientVerificationBadge", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("clientVerificationDetails", TableInfo.Column("clientVerificationDetails", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccounts.put("clientVerifiedAt", TableInfo.Column("clientVerifiedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserAccounts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesUserAccounts: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoUserAccounts: TableInfo = TableInfo("user_accounts", _columnsUserAccounts, _foreignKeysUserAccounts, _indicesUserAccounts)
        val _existingUserAccounts: TableInfo = read(connection, "user_accounts")
        if (!_infoUserAccounts.equals(_existingUserAccounts)) {
          return RoomOpenDelegate.ValidationResult(false, "user_accounts(com.example.data.local.UserAccountEntity).\n"
                  + " Expected:\n" + _infoUserAccounts + "\n"
                  + " Found:\n" + _existingUserAccounts)
        }
        val _columnsInvoices: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInvoices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proBusinessName", TableInfo.Column("proBusinessName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proTaxId", TableInfo.Column("proTaxId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proPhone", TableInfo.Column("proPhone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proInsurancePolicy", TableInfo.Column("proInsurancePolicy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("clientEmail", TableInfo.Column("clientEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("clientAddress", TableInfo.Column("clientAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("serviceTitle", TableInfo.Column("serviceTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("laborCost", TableInfo.Column("laborCost", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("materialsCost", TableInfo.Column("materialsCost", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("subtotal", TableInfo.Column("subtotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("taxType", TableInfo.Column("taxType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("vatRate", TableInfo.Column("vatRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("vatAmount", TableInfo.Column("vatAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("total", TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("paymentDate", TableInfo.Column("paymentDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("warrantyMonths", TableInfo.Column("warrantyMonths", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("legalNotes", TableInfo.Column("legalNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("invoiceSeries", TableInfo.Column("invoiceSeries", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("sequentialNumber", TableInfo.Column("sequentialNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("issueDate", TableInfo.Column("issueDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("operationDate", TableInfo.Column("operationDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("proAddress", TableInfo.Column("proAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("clientTaxId", TableInfo.Column("clientTaxId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("irpfRate", TableInfo.Column("irpfRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("irpfAmount", TableInfo.Column("irpfAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("paymentAccountIban", TableInfo.Column("paymentAccountIban", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("verifactuCode", TableInfo.Column("verifactuCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInvoices: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesInvoices: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoInvoices: TableInfo = TableInfo("invoices", _columnsInvoices, _foreignKeysInvoices, _indicesInvoices)
        val _existingInvoices: TableInfo = read(connection, "invoices")
        if (!_infoInvoices.equals(_existingInvoices)) {
          return RoomOpenDelegate.ValidationResult(false, "invoices(com.example.data.local.InvoiceEntity).\n"
                  + " Expected:\n" + _infoInvoices + "\n"
                  + " Found:\n" + _existingInvoices)
        }
        val _columnsClientFavorites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClientFavorites.put("proId", TableInfo.Column("proId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFavorites.put("clientEmail", TableInfo.Column("clientEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFavorites.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClientFavorites: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesClientFavorites: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoClientFavorites: TableInfo = TableInfo("client_favorites", _columnsClientFavorites, _foreignKeysClientFavorites, _indicesClientFavorites)
        val _existingClientFavorites: TableInfo = read(connection, "client_favorites")
        if (!_infoClientFavorites.equals(_existingClientFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, "client_favorites(com.example.data.local.ClientFavoriteEntity).\n"
                  + " Expected:\n" + _infoClientFavorites + "\n"
                  + " Found:\n" + _existingClientFavorites)
        }
        val _columnsBackupSnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBackupSnapshots.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("totalRecords", TableInfo.Column("totalRecords", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("sizeKb", TableInfo.Column("sizeKb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupSnapshots.put("rawDataJson", TableInfo.Column("rawDataJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBackupSnapshots: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBackupSnapshots: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoBackupSnapshots: TableInfo = TableInfo("backup_snapshots", _columnsBackupSnapshots, _foreignKeysBackupSnapshots, _indicesBackupSnapshots)
        val _existingBackupSnapshots: TableInfo = read(connection, "backup_snapshots")
        if (!_infoBackupSnapshots.equals(_existingBackupSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, "backup_snapshots(com.example.data.local.BackupSnapshotEntity).\n"
                  + " Expected:\n" + _infoBackupSnapshots + "\n"
                  + " Found:\n" + _existingBackupSnapshots)
        }
        val _columnsSecurityAuditLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSecurityAuditLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("actionType", TableInfo.Column("actionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("details", TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityAuditLogs.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecurityAuditLogs: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSecurityAuditLogs: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSecurityAuditLogs: TableInfo = TableInfo("security_audit_logs", _columnsSecurityAuditLogs, _foreignKeysSecurityAuditLogs, _indicesSecurityAuditLogs)
        val _existingSecurityAuditLogs: TableInfo = read(connection, "security_audit_logs")
        if (!_infoSecurityAuditLogs.equals(_existingSecurityAuditLogs)) {
          return RoomOpenDelegate.ValidationResult(false, "security_audit_logs(com.example.data.local.SecurityAuditLogEntity).\n"
                  + " Expected:\n" + _infoSecurityAuditLogs + "\n"
                  + " Found:\n" + _existingSecurityAuditLogs)
        }
        val _columnsRepairAppointments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRepairAppointments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("requestId", TableInfo.Column("requestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("serviceTitle", TableInfo.Column("serviceTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("clientEmail", TableInfo.Column("clientEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("clientPhone", TableInfo.Column("clientPhone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("clientAddress", TableInfo.Column("clientAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("proPhone", TableInfo.Column("proPhone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("appointmentDate", TableInfo.Column("appointmentDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("dateDisplay", TableInfo.Column("dateDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("timeSlot", TableInfo.Column("timeSlot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("isReminderDismissed", TableInfo.Column("isReminderDismissed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRepairAppointments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRepairAppointments: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRepairAppointments: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoRepairAppointments: TableInfo = TableInfo("repair_appointments", _columnsRepairAppointments, _foreignKeysRepairAppointments, _indicesRepairAppointments)
        val _existingRepairAppointments: TableInfo = read(connection, "repair_appointments")
        if (!_infoRepairAppointments.equals(_existingRepairAppointments)) {
          return RoomOpenDelegate.ValidationResult(false, "repair_appointments(com.example.data.local.AppointmentEntity).\n"
                  + " Expected:\n" + _infoRepairAppointments + "\n"
                  + " Found:\n" + _existingRepairAppointments)
        }
        val _columnsPlanConfigs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlanConfigs.put("tierId", TableInfo.Column("tierId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("priceMonthly", TableInfo.Column("priceMonthly", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("commissionPercentage", TableInfo.Column("commissionPercentage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("commissionDescription", TableInfo.Column("commissionDescription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowDirectChat", TableInfo.Column("allowDirectChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowTemplates", TableInfo.Column("allowTemplates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowCalendar", TableInfo.Column("allowCalendar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowRadarGps", TableInfo.Column("allowRadarGps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowInvoicing", TableInfo.Column("allowInvoicing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowSoluIA", TableInfo.Column("allowSoluIA", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowUrgent24h", TableInfo.Column("allowUrgent24h", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("allowPriorityBadge", TableInfo.Column("allowPriorityBadge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("durationValue", TableInfo.Column("durationValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("durationUnit", TableInfo.Column("durationUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("durationDays", TableInfo.Column("durationDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("freeTrialDays", TableInfo.Column("freeTrialDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanConfigs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanConfigs: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPlanConfigs: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoPlanConfigs: TableInfo = TableInfo("plan_configs", _columnsPlanConfigs, _foreignKeysPlanConfigs, _indicesPlanConfigs)
        val _existingPlanConfigs: TableInfo = read(connection, "plan_configs")
        if (!_infoPlanConfigs.equals(_existingPlanConfigs)) {
          return RoomOpenDelegate.ValidationResult(false, "plan_configs(com.example.data.local.PlanConfigEntity).\n"
                  + " Expected:\n" + _infoPlanConfigs + "\n"
                  + " Found:\n" + _existingPlanConfigs)
        }
        val _columnsAppNotifications: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAppNotifications.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("targetRole", TableInfo.Column("targetRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("targetUserId", TableInfo.Column("targetUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppNotifications.put("actionRoute", TableInfo.Column("actionRoute", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppNotifications: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAppNotifications: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAppNotifications: TableInfo = TableInfo("app_notifications", _columnsAppNotifications, _foreignKeysAppNotifications, _indicesAppNotifications)
        val _existingAppNotifications: TableInfo = read(connection, "app_notifications")
        if (!_infoAppNotifications.equals(_existingAppNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, "app_notifications(com.example.data.local.AppNotificationEntity).\n"
                  + " Expected:\n" + _infoAppNotifications + "\n"
                  + " Found:\n" + _existingAppNotifications)
        }
        val _columnsBeforeAfterProjects: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBeforeAfterProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("proId", TableInfo.Column("proId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("proName", TableInfo.Column("proName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("beforeImageUrl", TableInfo.Column("beforeImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("afterImageUrl", TableInfo.Column("afterImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("durationText", TableInfo.Column("durationText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("costText", TableInfo.Column("costText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("clientRating", TableInfo.Column("clientRating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBeforeAfterProjects.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBeforeAfterProjects: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBeforeAfterProjects: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoBeforeAfterProjects: TableInfo = TableInfo("before_after_projects", _columnsBeforeAfterProjects, _foreignKeysBeforeAfterProjects, _indicesBeforeAfterProjects)
        val _existingBeforeAfterProjects: TableInfo = read(connection, "before_after_projects")
        if (!_infoBeforeAfterProjects.equals(_existingBeforeAfterProjects)) {
          return RoomOpenDelegate.ValidationResult(false, "before_after_projects(com.example.data.local.BeforeAfterProjectEntity).\n"
                  + " Expected:\n" + _infoBeforeAfterProjects + "\n"
                  + " Found:\n" + _existingBeforeAfterProjects)
        }
        val _columnsForumPosts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsForumPosts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("authorId", TableInfo.Column("authorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("authorName", TableInfo.Column("authorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("authorEmail", TableInfo.Column("authorEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("authorRole", TableInfo.Column("authorRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("appArea", TableInfo.Column("appArea", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("deviceOrContextInfo", TableInfo.Column("deviceOrContextInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("adminReply", TableInfo.Column("adminReply", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("adminReplyAuthor", TableInfo.Column("adminReplyAuthor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("adminRepliedAt", TableInfo.Column("adminRepliedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("upvotes", TableInfo.Column("upvotes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumPosts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysForumPosts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesForumPosts: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoForumPosts: TableInfo = TableInfo("forum_posts", _columnsForumPosts, _foreignKeysForumPosts, _indicesForumPosts)
        val _existingForumPosts: TableInfo = read(connection, "forum_posts")
        if (!_infoForumPosts.equals(_existingForumPosts)) {
          return RoomOpenDelegate.ValidationResult(false, "forum_posts(com.example.data.local.ForumPostEntity).\n"
                  + " Expected:\n" + _infoForumPosts + "\n"
                  + " Found:\n" + _existingForumPosts)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "professionals", "service_requests", "quotes", "pro_settings", "direct_chat_messages", "reviews", "user_accounts", "invoices", "client_favorites", "backup_snapshots", "security_audit_logs", "repair_appointments", "plan_configs", "app_notifications", "before_after_projects", "forum_posts")
  }

  public override fun clearAllTables() {
    super.performClear(false, "professionals", "service_requests", "quotes", "pro_settings", "direct_chat_messages", "reviews", "user_accounts", "invoices", "client_favorites", "backup_snapshots", "security_audit_logs", "repair_appointments", "plan_configs", "app_notifications", "before_after_projects", "forum_posts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(SoluhogarDao::class, SoluhogarDao_Impl.getRequiredConverters().map { it.kotlin })
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  public override fun soluhogarDao(): SoluhogarDao = _soluhogarDao.value
}
