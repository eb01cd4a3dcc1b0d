/*
 * Declares the Room data-access layer for a local SQLite store covering professionals, service
 * requests, quotes, reviews, accounts, plan configs, invoices, backups, chat messages, favorites,
 * before-and-after projects, appointments, pro settings, audit logs, forum posts and
 * notifications. Reads come in two shapes: Flow-returning queries, which Room re-runs and re-emits
 * whenever a table they read is written, and suspend one-shot queries for logic that needs a
 * single snapshot. Writes are either whole-row inserts and updates keyed by primary key, or
 * targeted UPDATE statements that change only the named columns and leave the rest of the row as
 * it was. The id-list deletes remove selected rows, while the clear methods empty a whole table.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation and checks every SQL string against the entity schemas at
 * build time, so a renamed table or column must also be changed in these strings.
 */
@Dao
interface SoluhogarDao {
    // Professionals
    @Query("SELECT * FROM professionals")
    fun getAllProfessionals(): Flow<List<ProfessionalEntity>>

    /**
     * Suspend lookups by key return null when no row matches, so callers handle absence through
     * the nullable result rather than an exception.
     */
    @Query("SELECT * FROM professionals WHERE id = :id")
    suspend fun getProfessionalById(id: String): ProfessionalEntity?

    @Query("SELECT * FROM professionals WHERE category = :category")
    fun getProfessionalsByCategory(category: String): Flow<List<ProfessionalEntity>>

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one whole, so columns
     * set earlier by targeted updates such as availability or rating are overwritten by whatever
     * the new entity carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfessionals(list: List<ProfessionalEntity>)

    /**
     * Changes only availabilityStatus. An id with no row updates nothing and raises no error.
     */
    @Query("UPDATE professionals SET availabilityStatus = :status WHERE id = :proId")
    suspend fun updateProfessionalAvailability(proId: String, status: String)

    @Query("SELECT COUNT(*) FROM professionals")
    suspend fun getProfessionalsCount(): Int

    @Query("DELETE FROM professionals")
    suspend fun clearProfessionals()

    /**
     * Each id is bound as its own parameter. An empty list matches no row and deletes nothing.
     */
    @Query("DELETE FROM professionals WHERE id IN (:ids)")
    suspend fun deleteProfessionalsByIds(ids: List<String>)

    /**
     * Clearing reviews leaves each professional's stored rating and reviewCount unchanged,
     * because those columns live on the professionals table.
     */
    @Query("DELETE FROM reviews")
    suspend fun clearReviews()

    @Query("DELETE FROM reviews WHERE id IN (:ids)")
    suspend fun deleteReviewsByIds(ids: List<String>)

    // Service Requests
    @Query("SELECT * FROM service_requests ORDER BY createdAt DESC")
    fun getAllRequests(): Flow<List<ServiceRequestEntity>>

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM service_requests WHERE id = :id LIMIT 1")
    suspend fun getRequestById(id: String): ServiceRequestEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRequest(request: ServiceRequestEntity)

    @Update
    suspend fun updateRequest(request: ServiceRequestEntity)

    /**
     * Filters on an exact category match and returns the newest first by createdAt.
     */
    @Query("SELECT * FROM service_requests WHERE category = :category ORDER BY createdAt DESC")
    fun getRequestsByCategory(category: String): Flow<List<ServiceRequestEntity>>

    @Query("DELETE FROM service_requests")
    suspend fun clearServiceRequests()

    @Query("DELETE FROM service_requests WHERE id = :id")
    suspend fun deleteRequest(id: String)

    @Query("DELETE FROM service_requests WHERE id IN (:ids)")
    suspend fun deleteRequestsByIds(ids: List<String>)

    // Quotes
    @Query("SELECT * FROM quotes")
    fun getAllQuotes(): Flow<List<QuoteEntity>>

    @Query("SELECT * FROM quotes WHERE id = :id LIMIT 1")
    suspend fun getQuoteById(id: String): QuoteEntity?

    @Query("SELECT * FROM quotes WHERE requestId = :requestId ORDER BY createdAt DESC")
    fun getQuotesForRequest(requestId: String): Flow<List<QuoteEntity>>

    @Query("SELECT * FROM quotes WHERE proId = :proId ORDER BY createdAt DESC")
    fun getQuotesByPro(proId: String): Flow<List<QuoteEntity>>

    /**
     * Because REPLACE rewrites the whole row, inserting a quote copy that was read before an
     * escrow, signature, transit or dispute update puts the older values back. Re-read the quote
     * with getQuoteById before modifying and reinserting it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuote(quote: QuoteEntity)

    @Update
    suspend fun updateQuote(quote: QuoteEntity)

    @Query("DELETE FROM quotes")
    suspend fun clearQuotes()

    @Query("DELETE FROM quotes WHERE id IN (:ids)")
    suspend fun deleteQuotesByIds(ids: List<String>)

    // Extended Quotes queries
    @Query("UPDATE quotes SET warrantyValidUntil = :validUntil, warrantyCertificateCode = :code WHERE id = :quoteId")
    suspend fun updateQuoteWarranty(quoteId: String, validUntil: Long, code: String)

    /**
     * amount, commission and netToPro are stored exactly as passed: for 100.0, 10.0 and 90.0 those
     * three numbers are written, and the query does not check that they add up.
     */
    @Query("UPDATE quotes SET escrowStatus = :escrowStatus, escrowPaymentMethod = :method, escrowAmount = :amount, escrowCommissionDeducted = :commission, escrowNetToPro = :netToPro, escrowPaidAt = :paidAt WHERE id = :quoteId")
    suspend fun updateQuoteEscrowDeposit(quoteId: String, escrowStatus: String, method: String, amount: Double, commission: Double, netToPro: Double, paidAt: Long)

    /**
     * The WHERE clause matches on id only, so escrowStatus becomes 'released' whatever the quote's
     * current escrow state is.
     */
    @Query("UPDATE quotes SET escrowStatus = 'released', escrowReleasedAt = :releasedAt WHERE id = :quoteId")
    suspend fun updateQuoteEscrowReleased(quoteId: String, releasedAt: Long)

    /**
     * The signature columns change together in one statement. The hash is stored as given and not
     * computed here.
     */
    @Query("UPDATE quotes SET clientSignatureData = :signatureData, clientSignedAt = :signedAt, signatureVerificationHash = :hash WHERE id = :quoteId")
    suspend fun updateQuoteSignature(quoteId: String, signatureData: String, signedAt: Long, hash: String)

    /**
     * A null startedAt writes SQL NULL into proTransitStartedAt, clearing any earlier start time.
     */
    @Query("UPDATE quotes SET proTransitStatus = :status, proTransitEtaMinutes = :etaMinutes, proTransitStartedAt = :startedAt WHERE id = :quoteId")
    suspend fun updateQuoteTransitStatus(quoteId: String, status: String, etaMinutes: Int, startedAt: Long?)

    // Reviews
    @Query("SELECT * FROM reviews ORDER BY timestamp DESC")
    fun getAllReviews(): Flow<List<ReviewEntity>>

    @Query("SELECT * FROM reviews WHERE proId = :proId ORDER BY timestamp DESC")
    fun getReviewsForPro(proId: String): Flow<List<ReviewEntity>>

    /**
     * Inserting a review leaves the professional's rating and reviewCount untouched. Those
     * columns change only through updateProfessionalRating or a full professional reinsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReview(review: ReviewEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReviews(reviews: List<ReviewEntity>)

    /**
     * Stores the given values without recomputing them. For example, a pro at 4.0 over 3 reviews
     * who receives a 5 needs the caller to pass newRating (4.0*3+5)/4 = 4.25 and newCount 4.
     */
    @Query("UPDATE professionals SET rating = :newRating, reviewCount = :newCount WHERE id = :proId")
    suspend fun updateProfessionalRating(proId: String, newRating: Double, newCount: Int)

    // Account DAO actions
    @Query("SELECT * FROM user_accounts")
    fun getAllAccounts(): Flow<List<UserAccountEntity>>

    /**
     * LIMIT 1 with no ORDER BY: if several accounts share an email, one of them is returned with
     * no defined choice. The same applies to the document, id and phone lookups below.
     */
    @Query("SELECT * FROM user_accounts WHERE email = :email LIMIT 1")
    suspend fun getAccountByEmail(email: String): UserAccountEntity?

    @Query("SELECT * FROM user_accounts WHERE dni = :dni LIMIT 1")
    suspend fun getAccountByDni(dni: String): UserAccountEntity?

    @Query("SELECT * FROM user_accounts WHERE id = :id LIMIT 1")
    suspend fun getAccountById(id: String): UserAccountEntity?

    @Query("SELECT * FROM user_accounts WHERE phone = :phone LIMIT 1")
    suspend fun getAccountByPhone(phone: String): UserAccountEntity?

    @Query("SELECT * FROM user_accounts")
    suspend fun getAllAccountsOnce(): List<UserAccountEntity>

    /**
     * REPLACE overwrites an existing account with the same key in full, including KYC and
     * verification columns that were set by the targeted updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAccount(account: UserAccountEntity)

    @Query("UPDATE user_accounts SET kycStatus = :status, kycReviewNotes = :notes WHERE id = :accountId")
    suspend fun updateAccountKycStatus(accountId: String, status: String, notes: String)

    @Query("UPDATE user_accounts SET dni = :dni WHERE id = :accountId")
    suspend fun updateAccountDocumentId(accountId: String, dni: String)

    /**
     * IGNORE skips the insert when the key already exists, so an existing account and its edits
     * stay as they are.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAccountIfAbsent(account: UserAccountEntity)

    /**
     * Writes every column of the entity to the row with the same primary key. A missing row is not
     * created.
     */
    @Update
    suspend fun updateAccount(account: UserAccountEntity)

    /**
     * Writes all eight verification-related columns in one statement. Room stores isVerified as 0
     * or 1.
     */
    @Query("UPDATE user_accounts SET dni = :dni, phone = :phone, postalCode = :cp, isClientAutoVerified = :isVerified, clientVerificationScore = :score, clientVerificationBadge = :badge, clientVerificationDetails = :details, clientVerifiedAt = :verifiedAt WHERE id = :accountId")
    suspend fun updateClientAutoVerification(accountId: String, dni: String, phone: String, cp: String, isVerified: Boolean, score: Int, badge: String, details: String, verifiedAt: Long)

    @Query("UPDATE professionals SET tier = :tier WHERE id = :proId")
    suspend fun updateProfessionalTier(proId: String, tier: String)

    /**
     * Returns null when no config has that tier id. The Flow variant below emits null in that case
     * and emits again once the row appears.
     */
    @Query("SELECT * FROM plan_configs WHERE tierId = :tierId LIMIT 1")
    suspend fun getPlanConfig(tierId: String): PlanConfigEntity?

    @Query("SELECT * FROM plan_configs WHERE tierId = :tierId LIMIT 1")
    fun getPlanConfigFlow(tierId: String): Flow<PlanConfigEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePlanConfig(config: PlanConfigEntity)

    @Update
    suspend fun updatePlanConfig(config: PlanConfigEntity)

    @Query("SELECT * FROM plan_configs")
    fun getAllPlanConfigs(): Flow<List<PlanConfigEntity>>

    @Query("SELECT * FROM plan_configs")
    suspend fun getAllPlanConfigsOnce(): List<PlanConfigEntity>

    /**
     * Overwrites existing configs with the same ids, replacing any edited values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlanConfigs(configs: List<PlanConfigEntity>)

    /**
     * Inserts only the configs whose ids are not present yet, so existing rows, including edited
     * ones, are kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPlanConfigsIfAbsent(configs: List<PlanConfigEntity>)

    @Query("DELETE FROM plan_configs WHERE tierId = :tierId")
    suspend fun deletePlanConfigById(tierId: String)

    /**
     * Emits null while no invoice matches, then emits again when one is inserted or changed.
     */
    @Query("SELECT * FROM invoices WHERE id = :id LIMIT 1")
    fun getInvoiceById(id: String): Flow<InvoiceEntity?>

    /**
     * If several invoices share a request id, only one is emitted, with no defined choice among
     * them.
     */
    @Query("SELECT * FROM invoices WHERE requestId = :requestId LIMIT 1")
    fun getInvoiceByRequestId(requestId: String): Flow<InvoiceEntity?>

    @Query("SELECT * FROM invoices ORDER BY issueDate DESC")
    fun getAllInvoices(): Flow<List<InvoiceEntity>>

    @Query("SELECT * FROM invoices ORDER BY issueDate DESC")
    suspend fun getInvoicesOnce(): List<InvoiceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoice(invoice: InvoiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: List<InvoiceEntity>)

    /**
     * Changes only the VAT-related fields, total and notes; irpf and clientTaxId keep their
     * previous values. total is stored as passed: for a base of 100 at vatRate 21, the caller
     * supplies vatAmount 21 and total 121.
     */
    @Query("UPDATE invoices SET taxType = :taxType, vatRate = :vatRate, vatAmount = :vatAmount, total = :total, legalNotes = :legalNotes WHERE id = :invoiceId")
    suspend fun updateInvoiceTax(invoiceId: String, taxType: String, vatRate: Double, vatAmount: Double, total: Double, legalNotes: String)

    /**
     * Sets the IRPF fields and clientTaxId alongside the VAT fields. As with updateInvoiceTax,
     * nothing here derives total from the rates or amounts.
     */
    @Query("UPDATE invoices SET taxType = :taxType, vatRate = :vatRate, vatAmount = :vatAmount, irpfRate = :irpfRate, irpfAmount = :irpfAmount, clientTaxId = :clientTaxId, total = :total, legalNotes = :legalNotes WHERE id = :invoiceId")
    suspend fun updateInvoiceFiscalDetails(invoiceId: String, taxType: String, vatRate: Double, vatAmount: Double, irpfRate: Double, irpfAmount: Double, clientTaxId: String, total: Double, legalNotes: String)

    @Query("DELETE FROM invoices")
    suspend fun clearInvoices()

    @Query("DELETE FROM invoices WHERE id IN (:ids)")
    suspend fun deleteInvoicesByIds(ids: List<String>)

    /**
     * Backups are listed newest first by createdAt.
     */
    @Query("SELECT * FROM backup_snapshots ORDER BY createdAt DESC")
    fun getAllBackups(): Flow<List<BackupSnapshotEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBackup(backup: BackupSnapshotEntity)

    @Query("DELETE FROM backup_snapshots WHERE id = :id")
    suspend fun deleteBackup(id: String)

    @Query("DELETE FROM backup_snapshots")
    suspend fun clearBackups()

    @Query("DELETE FROM backup_snapshots WHERE id IN (:ids)")
    suspend fun deleteBackupsByIds(ids: List<String>)

    /**
     * Removes every account whose role is not exactly 'admin'. A row with a NULL role is kept,
     * because NULL != 'admin' is not true in SQL.
     */
    @Query("DELETE FROM user_accounts WHERE role != 'admin'")
    suspend fun clearNonAdminAccounts()

    @Query("DELETE FROM user_accounts WHERE id IN (:ids)")
    suspend fun deleteAccountsByIds(ids: List<String>)

    /**
     * Deletes admin rows only when both the id and the email differ from the hard-coded values. A
     * row that matches either one survives, and so does a row with a NULL email.
     */
    @Query("DELETE FROM user_accounts WHERE role = 'admin' AND id != 'acc_admin_main' AND email != 'director@mail.example'")
    suspend fun removeLegacyDefaultAdmin()

    /**
     * Same as removeLegacyDefaultAdmin, but the email to keep is a parameter. Called without an
     * argument, its default equals the literal above, so it deletes the same rows.
     */
    @Query("DELETE FROM user_accounts WHERE role = 'admin' AND id != 'acc_admin_main' AND email != :directorEmail")
    suspend fun removeNonDirectorAdmins(directorEmail: String = "director@mail.example")

    // Extended live chat messages DAO actions
    @Query("SELECT * FROM direct_chat_messages ORDER BY timestamp ASC")
    fun getAllDirectMessages(): Flow<List<DirectChatMessageEntity>>

    /**
     * Messages come back oldest first by timestamp, so they arrive in conversation order.
     */
    @Query("SELECT * FROM direct_chat_messages WHERE conversationId = :convId ORDER BY timestamp ASC")
    fun getMessagesForConversation(convId: String): Flow<List<DirectChatMessageEntity>>

    @Query("SELECT * FROM direct_chat_messages WHERE id = :id LIMIT 1")
    suspend fun getDirectMessageById(id: String): DirectChatMessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDirectMessage(message: DirectChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDirectMessages(messages: List<DirectChatMessageEntity>)

    /**
     * Changes only translatedText, leaving the original message text untouched.
     */
    @Query("UPDATE direct_chat_messages SET translatedText = :translatedText WHERE id = :messageId")
    suspend fun updateDirectMessageTranslation(messageId: String, translatedText: String)

    @Query("DELETE FROM direct_chat_messages")
    suspend fun clearDirectMessages()

    @Query("DELETE FROM direct_chat_messages WHERE id IN (:ids)")
    suspend fun deleteDirectMessagesByIds(ids: List<String>)

    /**
     * Deletes a message if its conversation is listed or its sender is listed. If either list is
     * empty, only the other condition can match.
     */
    @Query("DELETE FROM direct_chat_messages WHERE conversationId IN (:conversationIds) OR proId IN (:proIds)")
    suspend fun deleteDirectMessagesForDemoConversationsOrPros(
        conversationIds: List<String>,
        proIds: List<String>,
    )

    // User Favorites
    @Query("SELECT * FROM client_favorites")
    fun getFavorites(): Flow<List<ClientFavoriteEntity>>

    /**
     * Rows are keyed by the entity's primary key, so inserting a favorite with the same key
     * replaces the existing one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favorite: ClientFavoriteEntity)

    /**
     * There is no filter on client, so every favorite pointing at that pro is removed, whichever
     * client saved it.
     */
    @Query("DELETE FROM client_favorites WHERE proId = :proId")
    suspend fun deleteFavorite(proId: String)

    @Query("DELETE FROM client_favorites")
    suspend fun clearFavorites()

    /**
     * The conditions are joined by OR: every favorite of clientEmail goes, plus every favorite of
     * the listed pros for any client.
     */
    @Query("DELETE FROM client_favorites WHERE proId IN (:proIds) OR clientEmail = :clientEmail")
    suspend fun deleteDemoFavorites(clientEmail: String, proIds: List<String>)

    // Before & After Projects
    @Query("SELECT * FROM before_after_projects ORDER BY createdAt DESC")
    fun getAllBeforeAfterProjects(): Flow<List<BeforeAfterProjectEntity>>

    /**
     * Returns one pro's projects, newest first.
     */
    @Query("SELECT * FROM before_after_projects WHERE proId = :proId ORDER BY createdAt DESC")
    fun getProjectsForPro(proId: String): Flow<List<BeforeAfterProjectEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBeforeAfterProject(project: BeforeAfterProjectEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBeforeAfterProjects(projects: List<BeforeAfterProjectEntity>)

    @Query("DELETE FROM before_after_projects WHERE id = :id")
    suspend fun deleteBeforeAfterProject(id: String)

    @Query("DELETE FROM before_after_projects")
    suspend fun clearBeforeAfterProjects()

    @Query("DELETE FROM before_after_projects WHERE id IN (:ids)")
    suspend fun deleteBeforeAfterProjectsByIds(ids: List<String>)

    // Appointments
    @Query("SELECT * FROM repair_appointments ORDER BY appointmentDate ASC")
    fun getAllAppointments(): Flow<List<AppointmentEntity>>

    /**
     * Appointments are sorted earliest first by appointmentDate. The per-client,
     * per-pro and per-date variants below use the same order.
     */
    @Query("SELECT * FROM repair_appointments WHERE clientEmail = :email ORDER BY appointmentDate ASC")
    fun getAppointmentsForClient(email: String): Flow<List<AppointmentEntity>>

    @Query("SELECT * FROM repair_appointments WHERE proId = :proId ORDER BY appointmentDate ASC")
    fun getAppointmentsForPro(proId: String): Flow<List<AppointmentEntity>>

    /**
     * Emits null until the appointment exists, and re-emits whenever the appointments table
     * changes.
     */
    @Query("SELECT * FROM repair_appointments WHERE id = :id LIMIT 1")
    fun getAppointmentById(id: String): Flow<AppointmentEntity?>

    @Query("SELECT * FROM repair_appointments WHERE id = :id LIMIT 1")
    suspend fun getAppointmentByIdOnce(id: String): AppointmentEntity?

    @Query("SELECT * FROM repair_appointments WHERE dateDisplay = :dateStr ORDER BY appointmentDate ASC")
    fun getAppointmentsByDate(dateStr: String): Flow<List<AppointmentEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppointment(appointment: AppointmentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppointments(appointments: List<AppointmentEntity>)

    @Query("UPDATE repair_appointments SET status = :newStatus WHERE id = :id")
    suspend fun updateAppointmentStatus(id: String, newStatus: String)

    /**
     * The flag is only ever set to 1 here. It can be reset only by updateAppointment or by
     * reinserting the entity.
     */
    @Query("UPDATE repair_appointments SET isReminderDismissed = 1 WHERE id = :id")
    suspend fun dismissAppointmentReminder(id: String)

    @Query("DELETE FROM repair_appointments WHERE id = :id")
    suspend fun deleteAppointment(id: String)

    @Update
    suspend fun updateAppointment(appointment: AppointmentEntity)

    @Query("DELETE FROM repair_appointments")
    suspend fun clearAppointments()

    @Query("DELETE FROM repair_appointments WHERE id IN (:ids)")
    suspend fun deleteAppointmentsByIds(ids: List<String>)

    // Pro Settings
    @Query("SELECT * FROM pro_settings WHERE id = :id LIMIT 1")
    suspend fun getProSettingsById(id: String): ProSettingsEntity?

    @Query("SELECT * FROM pro_settings LIMIT 1")
    fun getProSettings(): Flow<ProSettingsEntity?>

    /**
     * With several pro_settings rows, LIMIT 1 without ORDER BY returns one of them with no defined
     * choice.
     */
    @Query("SELECT * FROM pro_settings LIMIT 1")
    suspend fun getProSettingsOnce(): ProSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProSettings(settings: ProSettingsEntity)

    /**
     * There is no WHERE clause, so the fee and flag are applied to every pro_settings row.
     * updateProSettingsAvailability, by contrast, targets a single id.
     */
    @Query("UPDATE pro_settings SET calloutFee = :fee, calloutFeeDeductible = :deductible")
    suspend fun updateProCalloutFee(fee: Double, deductible: Boolean)

    /**
     * Also has no WHERE clause, so it changes the tax type and rate on every pro_settings row.
     */
    @Query("UPDATE pro_settings SET fiscalTaxType = :taxType, fiscalTaxRate = :taxRate")
    suspend fun updateProFiscalTax(taxType: String, taxRate: Double)

    @Query("UPDATE pro_settings SET availabilityStatus = :status WHERE id = :settingsId")
    suspend fun updateProSettingsAvailability(settingsId: String, status: String)

    /**
     * Also has no WHERE clause, so it updates the verification status and notes on every
     * pro_settings row.
     */
    @Query("UPDATE pro_settings SET kycStatus = :status, kycReviewNotes = :notes")
    suspend fun updateProSettingsKycStatus(status: String, notes: String)

    @Query("DELETE FROM pro_settings WHERE id = :id")
    suspend fun deleteProSettingsById(id: String)

    @Query("DELETE FROM pro_settings")
    suspend fun clearProSettings()

    // Security Audit Logs
    @Query("SELECT * FROM security_audit_logs ORDER BY timestamp DESC")
    fun getSecurityAuditLogs(): Flow<List<SecurityAuditLogEntity>>

    /**
     * Audit logs are read newest first. REPLACE means a log reusing an existing id overwrites that
     * entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSecurityLog(log: SecurityAuditLogEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSecurityLogs(logs: List<SecurityAuditLogEntity>)

    @Query("DELETE FROM security_audit_logs")
    suspend fun clearSecurityLogs()

    @Query("DELETE FROM security_audit_logs WHERE id IN (:ids)")
    suspend fun deleteSecurityLogsByIds(ids: List<String>)

    // Community Forum
    @Query("SELECT * FROM forum_posts ORDER BY createdAt DESC")
    fun getAllForumPosts(): Flow<List<ForumPostEntity>>

    @Query("SELECT * FROM forum_posts WHERE id = :id")
    suspend fun getForumPostById(id: String): ForumPostEntity?

    @Query("SELECT COUNT(*) FROM forum_posts")
    suspend fun getForumPostCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertForumPost(post: ForumPostEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertForumPosts(posts: List<ForumPostEntity>)

    /**
     * Room binds parameters by name, so the argument order here need not follow the column order
     * in the SQL.
     */
    @Query("UPDATE forum_posts SET adminReply = :reply, status = :status, adminReplyAuthor = :replyAuthor, adminRepliedAt = :repliedAt WHERE id = :id")
    suspend fun updateForumAdminResponse(id: String, status: String, reply: String, replyAuthor: String, repliedAt: Long)

    @Query("UPDATE forum_posts SET status = :status WHERE id = :id")
    suspend fun updateForumStatus(id: String, status: String)

    /**
     * The increment happens inside SQLite in one statement, so concurrent calls each add one. A
     * missing id changes nothing.
     */
    @Query("UPDATE forum_posts SET upvotes = upvotes + 1 WHERE id = :id")
    suspend fun incrementForumUpvotes(id: String)

    @Query("DELETE FROM forum_posts WHERE id = :id")
    suspend fun deleteForumPost(id: String)

    @Query("DELETE FROM forum_posts")
    suspend fun clearForumPosts()

    @Query("DELETE FROM forum_posts WHERE id IN (:ids)")
    suspend fun deleteForumPostsByIds(ids: List<String>)

    /**
     * Sets escrowStatus to 'disputed' and records the reason, evidence and time. The escrow
     * amounts are left unchanged.
     */
    @Query("UPDATE quotes SET escrowStatus = 'disputed', disputeReason = :reason, disputeEvidenceUrl = :evidenceUrl, disputeOpenedAt = :openedAt WHERE id = :quoteId")
    suspend fun openQuoteDispute(quoteId: String, reason: String, evidenceUrl: String, openedAt: Long)

    /**
     * Leaves the insurance claim columns as they were. Use resolveQuoteDisputeWithInsurance to set
     * them in the same statement.
     */
    @Query("UPDATE quotes SET escrowStatus = :newEscrowStatus, disputeResolutionStatus = :resolutionStatus, disputeResolutionNotes = :notes WHERE id = :quoteId")
    suspend fun resolveQuoteDispute(quoteId: String, newEscrowStatus: String, resolutionStatus: String, notes: String)

    /**
     * Writes the escrow outcome, resolution and insurance payout together, so the columns never
     * hold a half-updated resolution.
     */
    @Query("UPDATE quotes SET escrowStatus = :newEscrowStatus, disputeResolutionStatus = :resolutionStatus, disputeResolutionNotes = :notes, proInsuranceClaimStatus = :insuranceStatus, proInsurancePayoutAmount = :payoutAmount WHERE id = :quoteId")
    suspend fun resolveQuoteDisputeWithInsurance(quoteId: String, newEscrowStatus: String, resolutionStatus: String, notes: String, insuranceStatus: String, payoutAmount: Double)

    /**
     * Forces escrowStatus to 'pro_defense_submitted', whatever it was before, and stores the
     * defense details and claim status.
     */
    @Query("UPDATE quotes SET escrowStatus = 'pro_defense_submitted', proDefenseNotes = :defenseNotes, proDefenseEvidenceUrl = :evidenceUrl, proInsuranceClaimStatus = :claimStatus, proDefenseSubmittedAt = :submittedAt WHERE id = :quoteId")
    suspend fun submitProDefenseClaim(quoteId: String, defenseNotes: String, evidenceUrl: String, claimStatus: String, submittedAt: Long)

    // Notifications
    @Query("SELECT * FROM app_notifications ORDER BY timestamp DESC")
    fun getAllNotifications(): Flow<List<AppNotificationEntity>>

    /**
     * Filters on an exact targetRole match, newest first.
     */
    @Query("SELECT * FROM app_notifications WHERE targetRole = :role ORDER BY timestamp DESC")
    fun getNotificationsForRole(role: String): Flow<List<AppNotificationEntity>>

    /**
     * Counts rows where isRead is 0, matching how Room stores false. The count re-emits whenever
     * the notifications table changes.
     */
    @Query("SELECT COUNT(*) FROM app_notifications WHERE targetRole = :role AND isRead = 0")
    fun getUnreadNotificationCount(role: String): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotification(notification: AppNotificationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotifications(notifications: List<AppNotificationEntity>)

    @Query("UPDATE app_notifications SET isRead = 1 WHERE id = :id")
    suspend fun markNotificationAsRead(id: String)

    /**
     * Marks every notification for that role as read in one statement. Other roles are untouched.
     */
    @Query("UPDATE app_notifications SET isRead = 1 WHERE targetRole = :role")
    suspend fun markAllNotificationsAsRead(role: String)

    @Query("DELETE FROM app_notifications WHERE id = :id")
    suspend fun deleteNotification(id: String)

    @Query("DELETE FROM app_notifications")
    suspend fun clearNotifications()

    /**
     * An empty id list deletes nothing.
     */
    @Query("DELETE FROM app_notifications WHERE id IN (:ids)")
    suspend fun deleteNotificationsByIds(ids: List<String>)
}
