/*
 * The app's single data source over the Room store and a few private preferences. Screens read
 * live lists as Flows and write through suspend calls that apply the marketplace rules: accounts
 * with hashed passwords, requests and quotes, escrow deposits and releases that issue the invoice,
 * the subscription, trial and payment state of professionals, notifications, chat, appointments,
 * reviews, favourites, the portfolio, the forum, admin audit logs and backups, the demo examples,
 * and the merge of what the Firestore listeners bring in. Every instance opens the same database
 * and preferences file, so SoluhogarRepository(context) and getInstance(context) share one state.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.AppNotificationEntity
import com.example.data.local.AppointmentEntity
import com.example.data.local.BackupSnapshotEntity
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ClientFavoriteEntity
import com.example.data.local.DirectChatMessageEntity
import com.example.data.local.ForumPostEntity
import com.example.data.local.InvoiceEntity
import com.example.data.local.PlanConfigEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.RequestHistoryEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.SecurityAuditLogEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.SoluhogarDao
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.model.FiscalTaxRegime
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.SubscriptionTier
import com.example.data.remote.CloudAppointment
import com.example.data.remote.CloudBackupSnapshot
import com.example.data.remote.CloudBeforeAfterProject
import com.example.data.remote.CloudDirectChatMessage
import com.example.data.remote.CloudFavorite
import com.example.data.remote.CloudForumPost
import com.example.data.remote.CloudInvoice
import com.example.data.remote.CloudMarketplaceRequest
import com.example.data.remote.CloudNotification
import com.example.data.remote.CloudPlanConfig
import com.example.data.remote.CloudProSettings
import com.example.data.remote.CloudProfessionalProfile
import com.example.data.remote.CloudQuote
import com.example.data.remote.CloudReview
import com.example.data.remote.CloudSecurityAuditLog
import com.example.data.remote.CloudServiceRequest
import com.example.data.security.CybersecurityEngine
import com.google.firebase.Timestamp
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no data in memory of its own: every read and write goes to the Room DAO or the preferences
 * file, and the notification hook lives in the companion object. Two instances therefore never
 * disagree, and a value written through one is read back through the other.
 */
class SoluhogarRepository(context: Context) {
    /**
     * The application context is kept instead of the one passed in, so neither the repository nor
     * the companion singleton holds on to an Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * SoluhogarDatabase.getInstance hands every caller the same database object, so all DAO
     * handles taken here work on the same tables.
     */
    private val dao: SoluhogarDao = SoluhogarDatabase.getInstance(appContext).soluhogarDao()

    /**
     * Holds the demo-examples switch and the chat choices.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * What saveProfessionalPublicProfile stored: the signed-in pro's account (null when none was
     * given), the device's pro settings and the catalogue profile shown to clients.
     */
    data class ProPublicProfileSaveResult(
        val account: UserAccountEntity?,
        val settings: ProSettingsEntity,
        val professional: ProfessionalEntity
    )

    // The chat choices the view model persists.
    class ChatPrefs internal constructor(private val prefs: SharedPreferences) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The call does not block and reports no failure, so these setters return Unit and never
        // throw for a failed write.
        fun saveChatSenderPerspective(perspective: String) = prefs.edit().putString(KEY_CHAT_PERSPECTIVE, perspective).apply()

        // The code is stored exactly as given; nothing here checks it against a list of known
        // languages.
        fun saveChatSenderLanguage(code: String) = prefs.edit().putString(KEY_CHAT_SENDER_LANGUAGE, code).apply()

        fun saveChatTargetLanguage(code: String) = prefs.edit().putString(KEY_CHAT_TARGET_LANGUAGE, code).apply()

        // All four chat keys sit in the same file as the demo switch; the distinct key names in
        // the companion keep them apart.
        fun saveIsAutoTranslateEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_CHAT_AUTO_TRANSLATE, enabled).apply()
    }

    /**
     * Built once per repository over the same SharedPreferences object, so chat choices and the
     * demo switch go through one file.
     */
    val chatPrefs = ChatPrefs(prefs)

    // The pilot professional that stands in where no pro id is known, as "pro_1" does in the app.
    private val currentDemoProfessionalId: String
        get() = SoluhogarDatabase.DEMO_PRO_IDS.first()

    // ─── Live lists ──────────────────────────────────────────────────────────────────────────────

    fun getAllProfessionals(): Flow<List<ProfessionalEntity>> = dao.getAllProfessionals()
    /**
     * Like its neighbours, this returns the DAO's Room Flow directly. A collector gets a fresh
     * list after each write to the table, which is how the cloud merges and the writes below reach
     * the screens without any extra signal.
     */
    fun getAllRequests(): Flow<List<ServiceRequestEntity>> = dao.getAllRequests()
    fun getAllQuotes(): Flow<List<QuoteEntity>> = dao.getAllQuotes()
    fun getAllAccounts(): Flow<List<UserAccountEntity>> = dao.getAllAccounts()
    fun getAllPlanConfigs(): Flow<List<PlanConfigEntity>> = dao.getAllPlanConfigs()
    fun getAllInvoices(): Flow<List<InvoiceEntity>> = dao.getAllInvoices()
    fun getAllNotifications(): Flow<List<AppNotificationEntity>> = dao.getAllNotifications()
    fun getAllReviews(): Flow<List<ReviewEntity>> = dao.getAllReviews()
    fun getAllBackups(): Flow<List<BackupSnapshotEntity>> = dao.getAllBackups()
    /**
     * The repository's name differs from the DAO's; both return the security audit log table as a
     * live list.
     */
    fun getAllSecurityLogs(): Flow<List<SecurityAuditLogEntity>> = dao.getSecurityAuditLogs()
    fun getAllAppointments(): Flow<List<AppointmentEntity>> = dao.getAllAppointments()
    fun getAllDirectMessages(): Flow<List<DirectChatMessageEntity>> = dao.getAllDirectMessages()
    fun getAllForumPosts(): Flow<List<ForumPostEntity>> = dao.getAllForumPosts()
    fun getAllBeforeAfterProjects(): Flow<List<BeforeAfterProjectEntity>> = dao.getAllBeforeAfterProjects()
    /**
     * Emits null until settings are saved for the first time. The writers below read the row once
     * with getProSettingsOnce and save back a copy, and most of them start from
     * ProSettingsEntity() when it is absent.
     */
    fun getProSettings(): Flow<ProSettingsEntity?> = dao.getProSettings()

    /**
     * Filtered by the DAO query, unlike the favourites below, which are filtered in memory.
     */
    fun getReviewsForPro(proId: String): Flow<List<ReviewEntity>> = dao.getReviewsForPro(proId)

    /**
     * The parameter is compared with clientEmail, so callers pass the client's email. Each
     * emission loads the whole favourites table and keeps that client's rows, for example two of
     * five rows for "a@x" when the other three belong to other clients.
     */
    fun getClientFavorites(clientId: String): Flow<List<ClientFavoriteEntity>> =
        dao.getFavorites().map { favorites -> favorites.filter { it.clientEmail == clientId } }

    // ─── One-shot reads ──────────────────────────────────────────────────────────────────────────

    suspend fun getAccountById(id: String): UserAccountEntity? = dao.getAccountById(id)
    /**
     * Only surrounding spaces are removed before the lookup; case is passed on as given, and how
     * it is compared is up to the DAO query.
     */
    suspend fun getAccountByEmail(email: String): UserAccountEntity? = dao.getAccountByEmail(email.trim())
    /**
     * Unlike the email, the document number and the phone below are passed on untrimmed.
     */
    suspend fun getAccountByDni(dni: String): UserAccountEntity? = dao.getAccountByDni(dni)
    suspend fun getAccountByPhone(phone: String): UserAccountEntity? = dao.getAccountByPhone(phone)
    /**
     * A one-time snapshot, where getAllAccounts is the live Flow of the same table.
     */
    suspend fun getAccountsList(): List<UserAccountEntity> = dao.getAllAccountsOnce()
    suspend fun getProfessionalById(id: String): ProfessionalEntity? = dao.getProfessionalById(id)
    suspend fun getRequestById(id: String): ServiceRequestEntity? = dao.getRequestById(id)
    suspend fun getQuoteById(id: String): QuoteEntity? = dao.getQuoteById(id)
    suspend fun getInvoicesOnce(): List<InvoiceEntity> = dao.getInvoicesOnce()
    suspend fun getProSettingsOnce(): ProSettingsEntity? = dao.getProSettingsOnce()
    suspend fun getPlanConfig(tierId: String): PlanConfigEntity? = dao.getPlanConfig(tierId)
    suspend fun getAppointmentByIdOnce(id: String): AppointmentEntity? = dao.getAppointmentByIdOnce(id)
    suspend fun getDirectMessageByIdOnce(id: String): DirectChatMessageEntity? = dao.getDirectMessageById(id)

    // ─── Accounts ────────────────────────────────────────────────────────────────────────────────

    /**
     * Stores a client with a hashed password and whatever the automatic verification found.
     */
    suspend fun registerClientAccount(
        name: String,
        email: String,
        password: String,
        phone: String = "",
        dni: String = "",
        postalCode: String = "",
        isAutoVerified: Boolean = false,
        verificationScore: Int = 0,
        verificationBadge: String = "",
        verificationDetails: String = ""
    ): UserAccountEntity {
        // No id is passed, so the entity's default id is used; pro accounts, by contrast, get an
        // id built here. clientVerifiedAt is the current time only when isAutoVerified is true and
        // null otherwise, so an unverified client keeps no verification time, whatever score is
        // passed.
        val account = UserAccountEntity(
            email = email.trim(),
            passwordHash = CybersecurityEngine.hashPassword(password),
            name = name.trim(),
            role = "CLIENT",
            phone = phone,
            dni = dni,
            postalCode = postalCode,
            isClientAutoVerified = isAutoVerified,
            clientVerificationScore = verificationScore,
            clientVerificationBadge = verificationBadge,
            clientVerificationDetails = verificationDetails,
            clientVerifiedAt = System.currentTimeMillis().takeIf { isAutoVerified }
        )
        // The object built above is returned as is, so the caller sees the same default id and
        // fields that were stored.
        dao.insertAccount(account)
        return account
    }

    /**
     * Stores the pro's account, its catalogue profile under the same id, and makes it the
     * device's pro settings on the chosen plan. No trial or payment is recorded here.
     */
    suspend fun registerProfessionalAccount(
        name: String,
        email: String,
        password: String,
        businessName: String,
        nifCif: String,
        category: String,
        liabilityInsuranceNumber: String,
        licenseOrCertificate: String,
        phone: String,
        neighborhood: String,
        tier: SubscriptionTier = SubscriptionTier.BASIC,
        postalCode: String = ""
    ): UserAccountEntity {
        // The "usr_pro_" prefix is how the view model tells a pro id from other accounts.
        val account = UserAccountEntity(
            id = "usr_pro_" + UUID.randomUUID().toString().take(8),
            email = email.trim(),
            passwordHash = CybersecurityEngine.hashPassword(password),
            name = name.trim(),
            role = "PRO",
            businessName = businessName,
            nifCif = nifCif,
            category = category,
            liabilityInsuranceNumber = liabilityInsuranceNumber,
            licenseOrCertificate = licenseOrCertificate,
            phone = phone,
            neighborhood = neighborhood,
            verificationStatus = if (tier == SubscriptionTier.BASIC) "VERIFIED" else "VERIFIED_PREMIUM",
            postalCode = postalCode
        )
        // The account is stored before the catalogue row, and that row copies hourlyRate,
        // emergency24h and bio from the account. None of those three is set above, so the row
        // takes the account entity's defaults.
        dao.insertAccount(account)
        // The professional stands at the postal code's point; an unknown code keeps the default.
        val entry = ProfessionalEntity(
            id = account.id, name = account.name, businessName = businessName, category = category,
            tier = tier.name, rating = 5.0, reviewCount = 0, distanceKm = 0.0, hourlyRate = account.hourlyRate,
            completedJobs = 0, phone = phone, emergency24h = account.emergency24h, bio = account.bio,
            neighborhood = neighborhood, postalCode = postalCode
        )
        // Null when the postal code is blank or unknown to LocationHelper; the catalogue row then
        // keeps its default coordinates.
        val geo = LocationHelper.resolveCoordinatesFromPostalCode(postalCode)
        // The copy replaces only the coordinates; a resolved code such as "28001" moves the pin
        // while all other fields stay as built above.
        dao.insertProfessionals(listOf(geo?.let { entry.copy(latitude = it.latitude, longitude = it.longitude) } ?: entry))
        // The settings row is built fresh rather than copied from the stored one. Any earlier
        // trial, payment or KYC state on this device is replaced by the entity's defaults, and
        // only the plan and the document references given here are set.
        dao.saveProSettings(
            ProSettingsEntity(
                proName = account.name,
                businessName = businessName,
                specialty = category,
                subscriptionTier = tier.name,
                monthlyFee = tier.priceMonthly,
                dniDocumentRef = nifCif,
                insurancePolicyRef = liabilityInsuranceNumber
            )
        )
        // The returned account carries the generated "usr_pro_" id, which is also the id of the
        // catalogue row stored above.
        return account
    }

    /**
     * Writes an existing row; see upsertAccount for a row that may not exist yet.
     */
    suspend fun updateAccount(account: UserAccountEntity) = dao.updateAccount(account)

    /**
     * Goes through insertAccount, so a cloud copy or a first sign-in on this device can be written
     * whether or not the row is already there.
     */
    suspend fun upsertAccount(account: UserAccountEntity) = dao.insertAccount(account)

    /**
     * Changes only the document number of that account through the DAO; the verification fields
     * stay as they are.
     */
    suspend fun updateAccountDocumentId(accountId: String, dni: String) = dao.updateAccountDocumentId(accountId, dni)

    /**
     * False when no account has that email.
     */
    suspend fun updatePassword(email: String, newPassword: String): Boolean {
        // An unknown email returns false before any hashing is done.
        val account = dao.getAccountByEmail(email.trim()) ?: return false
        // The whole row is written back with only the hash changed.
        dao.updateAccount(account.copy(passwordHash = CybersecurityEngine.hashPassword(newPassword)))
        return true
    }

    /**
     * Rows from before hashing hold the password in plain text; after a login that verified it,
     * the row is rewritten with its hash. Hashed rows come back unchanged.
     */
    suspend fun upgradePasswordHashIfLegacy(account: UserAccountEntity, plainPassword: String): UserAccountEntity {
        // An already hashed value is returned without a write, so calling this after every login
        // costs one check.
        if (CybersecurityEngine.isPasswordHashed(account.passwordHash)) return account
        // The plain password must be the one the login just verified against the legacy value;
        // hashing a wrong one here would lock the user out.
        val upgraded = account.copy(passwordHash = CybersecurityEngine.hashPassword(plainPassword))
        dao.updateAccount(upgraded)
        return upgraded
    }

    /**
     * Called once the document and phone passed verification, so the account is marked verified.
     */
    suspend fun verifyAndApplyClientCredentials(
        accountId: String,
        dni: String,
        phone: String,
        postalCode: String,
        score: Int,
        dniStatus: String,
        statusList: String
    ) = dao.updateClientAutoVerification(accountId, dni, phone, postalCode, true, score, dniStatus, statusList, System.currentTimeMillis())

    /**
     * Makes sure the one director account exists with the ADMIN role and removes any other admin
     * row, so only the director can open an admin session.
     */
    suspend fun ensureDirectorAdminRegistered() {
        // Looks the director up by the fixed email, so an existing row whose id differs from
        // DIRECTOR_ACCOUNT_ID is still found and reused.
        val existing = dao.getAccountByEmail(DIRECTOR_EMAIL)
        if (existing == null) {
            // The insert-if-absent form leaves a row already stored under the director id
            // untouched, password included.
            dao.insertAccountIfAbsent(
                UserAccountEntity(
                    id = DIRECTOR_ACCOUNT_ID,
                    email = DIRECTOR_EMAIL,
                    passwordHash = CybersecurityEngine.hashPassword(SEED_PASSWORD),
                    name = "Andrés Molina",
                    role = "ADMIN",
                    businessName = "Dirección SOLUHOGAR",
                    verificationStatus = "VERIFIED"
                )
            )
        } else if (existing.role != "ADMIN") {
            // A director row that lost its role is promoted back in place, and its password and
            // other fields are kept.
            dao.updateAccount(existing.copy(role = "ADMIN"))
        }
        // Runs on every call, not only after an insert, so an admin row that appeared since the
        // last check is removed the next time this runs.
        dao.removeNonDirectorAdmins(DIRECTOR_EMAIL)
    }

    /**
     * Seed accounts exist only as rows that a first use creates: the director always, the pilot
     * accounts only while the examples are simulated. Null for any other email.
     */
    suspend fun ensureSeedAccountMaterialized(email: String, simulated: Boolean): UserAccountEntity? {
        // The email is trimmed once here, and both comparisons below use the trimmed form.
        val clean = email.trim()
        if (clean.equals(DIRECTOR_EMAIL, ignoreCase = true)) {
            ensureDirectorAdminRegistered()
            // Read back by the constant email, so the stored row is returned whether it was just
            // inserted or already there.
            return dao.getAccountByEmail(DIRECTOR_EMAIL)
        }
        // In real mode a pilot email gets null like any unknown email, so pilot accounts cannot be
        // created outside the simulated examples.
        if (!simulated) return null
        // seedAccounts() rebuilds the pilot list, hashing the preset password again, on each call;
        // only an email match is kept.
        val seed = seedAccounts().find { it.email.equals(clean, ignoreCase = true) } ?: return null
        // An existing pilot row is left as it is, so a password or profile changed earlier
        // survives this call.
        dao.insertAccountIfAbsent(seed)
        // Read back by id, so the caller gets the stored row rather than the freshly built seed.
        return dao.getAccountById(seed.id)
    }

    /**
     * Inserts only when the account is missing, never overwriting a stored one.
     */
    suspend fun seedDefaultAccount(account: UserAccountEntity) = dao.insertAccountIfAbsent(account)

    // ─── Professionals and their settings ────────────────────────────────────────────────────────

    suspend fun updateCurrentProAvailability(status: ProAvailabilityStatus, proId: String) {
        // The catalogue row with that id gets the status's id value, which is what the catalogue
        // stores.
        dao.updateProfessionalAvailability(proId, status.id)
        // The device's settings change too, but only if they exist; nothing is created here when
        // they don't.
        dao.getProSettingsOnce()?.let { dao.updateProSettingsAvailability(it.id, status.id) }
    }

    /**
     * Writes the edited public profile to every catalogue row the pro is known by (or a new row
     * under the account id), to the account and to the device's settings.
     */
    suspend fun saveProfessionalPublicProfile(
        accountId: String?,
        proIdAliases: Set<String>,
        name: String,
        businessName: String,
        category: String,
        phone: String,
        neighborhood: String,
        postalCode: String,
        hourlyRate: Double,
        emergency24h: Boolean,
        bio: String,
        tagline: String,
        profileThemeId: String,
        scheduleText: String,
        warrantyText: String,
        highlights: String,
        licenseOrCertificate: String
    ): ProPublicProfileSaveResult {
        // The set joins the aliases and the account id, and an empty result falls back to the
        // first pilot id. For example, {"pro_1"} plus "usr_pro_ab12cd34" gives two ids to update,
        // and no aliases with a null account id gives {"pro_1"}.
        val ids = (proIdAliases + listOfNotNull(accountId)).ifEmpty { setOf(currentDemoProfessionalId) }
        // Ids without a stored catalogue row drop out here, so the edit reaches only rows that
        // exist.
        val stored = ids.mapNotNull { dao.getProfessionalById(it) }
        // When none of the ids has a row, one new BASIC row is made under the account id, or under
        // the first id when there is no account, with a 5.0 rating and no reviews or jobs.
        val targets = stored.ifEmpty {
            listOf(
                ProfessionalEntity(
                    id = accountId ?: ids.first(), name = name, businessName = businessName, category = category,
                    tier = SubscriptionTier.BASIC.name, rating = 5.0, reviewCount = 0, distanceKm = 0.0,
                    hourlyRate = hourlyRate, completedJobs = 0, phone = phone, emergency24h = emergency24h,
                    bio = bio, neighborhood = neighborhood
                )
            )
        }
        // Every target gets the same edits; tier, rating, review count, completed jobs,
        // coordinates and availability keep each row's own values.
        val updatedPros = targets.map {
            it.copy(
                name = name, businessName = businessName, category = category, phone = phone,
                neighborhood = neighborhood, postalCode = postalCode, hourlyRate = hourlyRate,
                emergency24h = emergency24h, bio = bio, tagline = tagline, profileThemeId = profileThemeId,
                scheduleText = scheduleText, warrantyText = warrantyText, highlights = highlights
            )
        }
        // All rows are written in one call, so the aliases keep showing one and the same profile.
        dao.insertProfessionals(updatedPros)
        // The account changes only when an id is given and its row exists. Tagline, theme,
        // schedule, warranty and highlights live only on the catalogue rows, and
        // licenseOrCertificate only on the account.
        val account = accountId?.let { dao.getAccountById(it) }?.copy(
            name = name, businessName = businessName, category = category, phone = phone,
            neighborhood = neighborhood, postalCode = postalCode, hourlyRate = hourlyRate,
            emergency24h = emergency24h, bio = bio, licenseOrCertificate = licenseOrCertificate
        )?.also { dao.updateAccount(it) }
        // Missing settings are created from defaults, so this step always saves a row.
        val settings = (dao.getProSettingsOnce() ?: ProSettingsEntity())
            .copy(proName = name, businessName = businessName, specialty = category)
            .also { dao.saveProSettings(it) }
        // The profile matching the account id is the one returned, if there is one.
        val professional = updatedPros.find { it.id == accountId } ?: updatedPros.first()
        // The account is null when no account id was given or none was found; settings and
        // professional are never null.
        return ProPublicProfileSaveResult(account, settings, professional)
    }

    /**
     * After a pro signs in on this device, the settings take that pro's name and business while
     * the plan, trial and payment state stay as stored; a known trial tier replaces the stored one.
     */
    suspend fun syncProSettingsIdentityPreservingPlan(name: String, businessName: String, trialTier: String?) {
        // A missing settings row starts from the entity defaults, so the first sign-in on a device
        // also creates it.
        val current = dao.getProSettingsOnce() ?: ProSettingsEntity()
        // Blank inputs keep the stored name and business, and a null trialTier keeps the stored
        // tier, so a partial sign-in profile never blanks the settings.
        dao.saveProSettings(
            current.copy(
                proName = name.ifBlank { current.proName },
                businessName = businessName.ifBlank { current.businessName },
                trialTier = trialTier ?: current.trialTier
            )
        )
    }

    /**
     * The DAO sets both callout fields on the settings row; quotes submitted afterwards pick them
     * up in submitQuote.
     */
    suspend fun updateCalloutFee(fee: Double, deductible: Boolean) = dao.updateProCalloutFee(fee, deductible)

    /**
     * Sets the default regime and rate that releaseEscrowToPro falls back to when the caller gives
     * none.
     */
    suspend fun updateFiscalTax(taxType: String, taxRate: Double) = dao.updateProFiscalTax(taxType, taxRate)

    /**
     * Stores the documents for the administration to review. False when neither an account nor
     * the device's settings could take them.
     */
    suspend fun submitProKyc(accountId: String?, dniRef: String, taxRef: String, insuranceRef: String): Boolean {
        // One timestamp serves the account's submission time; the settings row has no such field
        // here.
        val now = System.currentTimeMillis()
        // A null or unknown account id leaves this null, and the account step is skipped.
        val account = accountId?.let { dao.getAccountById(it) }
        account?.let {
            // The new references replace the old ones, and earlier review notes are cleared, so a
            // resubmission starts a fresh review.
            dao.updateAccount(
                it.copy(
                    dniDocumentRef = dniRef, taxRegistrationRef = taxRef, insurancePolicyRef = insuranceRef,
                    kycStatus = KYC_PENDING, kycReviewNotes = "", kycSubmittedAt = now
                )
            )
        }
        val settings = dao.getProSettingsOnce()
        // The device's settings get the same references and status, so the pro's own screens show
        // the pending state without the account.
        settings?.let {
            dao.saveProSettings(
                it.copy(
                    dniDocumentRef = dniRef, taxRegistrationRef = taxRef, insurancePolicyRef = insuranceRef,
                    kycStatus = KYC_PENDING, kycReviewNotes = ""
                )
            )
        }
        // Either store alone is enough; false only when neither an account nor settings exist, and
        // then no admin notification is sent.
        if (account == null && settings == null) return false
        // The admin notice names the account holder, or the settings' pro name when there is no
        // account.
        record(
            "📄 Documentación KYC pendiente",
            "${account?.name ?: settings?.proName} ha enviado DNI, alta fiscal y póliza para revisión.",
            "ADMIN", "KYC"
        )
        // True means at least one store took the documents.
        return true
    }

    /**
     * The admin's decision on a pro's documents. False when the account is unknown.
     */
    suspend fun reviewProKyc(accountId: String, approve: Boolean, notes: String): Boolean {
        // An unknown account stops here before any status is written.
        val account = dao.getAccountById(accountId) ?: return false
        // Any outcome other than approval is stored as REJECTED.
        val status = if (approve) "APPROVED" else "REJECTED"
        // The account's status and notes change, while its document references stay for a
        // resubmission.
        dao.updateAccountKycStatus(accountId, status, notes)
        // This DAO call takes no id, so it sets the status on the device's settings row whichever
        // pro is being reviewed.
        dao.updateProSettingsKycStatus(status, notes)
        // The notice goes to that pro's account id; blank admin notes are replaced by a standard
        // approval or rejection text.
        record(
            if (approve) "✅ Documentación aprobada" else "⚠️ Documentación rechazada",
            notes.ifBlank { if (approve) "Tu perfil ya luce el sello de verificación." else "Revisa y vuelve a enviar tu documentación." },
            "PRO", "KYC", account.id
        )
        return true
    }

    // ─── Plans, subscription, trial and payment ──────────────────────────────────────────────────

    /**
     * Adds the base plans that are missing, leaving edited ones as they are.
     */
    suspend fun ensureDefaultPlanConfigs() = dao.insertPlanConfigsIfAbsent(
        SubscriptionTier.entries.map { tier ->
            PlanConfigEntity(
                tierId = tier.name,
                title = tier.title,
                priceMonthly = tier.priceMonthly,
                commissionPercentage = 0.0,
                commissionDescription = tier.commissionDescription,
                createdAt = System.currentTimeMillis()
            )
        }
    )

    // Both edits and new custom plans go through here, so the row is written whole.
    suspend fun updatePlanConfig(config: PlanConfigEntity) = dao.savePlanConfig(config)

    /**
     * Removes the plan by its tier id; pros already on that tier keep the tier name on their rows.
     */
    suspend fun deletePlanConfig(tierId: String) = dao.deletePlanConfigById(tierId)

    /**
     * Changes the device's plan; the paid period and the lock state are not touched.
     */
    suspend fun updateProSubscription(tier: SubscriptionTier) {
        // Starts from defaults when no settings exist, so the first plan choice also creates the
        // row.
        val current = dao.getProSettingsOnce() ?: ProSettingsEntity()
        // Only the tier and the fee change; subscriptionPaidUntil, overdue state and trial fields
        // are copied over untouched.
        dao.saveProSettings(current.copy(subscriptionTier = tier.name, monthlyFee = tier.priceMonthly))
    }

    /**
     * Puts the pro on the chosen plan config: settings, catalogue badge and account. Returns the
     * updated account, or null when none was given.
     */
    suspend fun applyProPlanSelection(plan: PlanConfigEntity, proId: String, accountId: String?): UserAccountEntity? {
        // The settings take the plan's tier id and price, which can be a custom plan's id rather
        // than a SubscriptionTier name.
        val current = dao.getProSettingsOnce() ?: ProSettingsEntity()
        dao.saveProSettings(current.copy(subscriptionTier = plan.tierId, monthlyFee = plan.priceMonthly))
        // The catalogue badge follows the plan under proId, which may differ from accountId.
        dao.updateProfessionalTier(proId, plan.tierId)
        // Settings and catalogue are already written when a missing account makes this return
        // null.
        val account = accountId?.let { dao.getAccountById(it) } ?: return null
        // Only the BASIC tier id maps to VERIFIED; any other id, custom plans included, gives
        // VERIFIED_PREMIUM.
        return account.copy(verificationStatus = if (plan.tierId == SubscriptionTier.BASIC.name) "VERIFIED" else "VERIFIED_PREMIUM")
            .also { dao.updateAccount(it) }
    }

    /**
     * The default proId is the account id, or the first pilot id when there is none, so the
     * catalogue update always has a target.
     */
    suspend fun upgradeProfessionalToPremium(accountId: String?, proId: String = accountId ?: currentDemoProfessionalId): UserAccountEntity? {
        // The catalogue tier changes even when no account is found below.
        dao.updateProfessionalTier(proId, SubscriptionTier.PREMIUM.name)
        val account = accountId?.let { dao.getAccountById(it) } ?: return null
        // Only the verification status changes on the account; the device's settings keep their
        // plan.
        return account.copy(verificationStatus = "VERIFIED_PREMIUM").also { dao.updateAccount(it) }
    }

    /**
     * Starts the welcome trial of [months] months on the pro's account and the device's settings.
     * The welcome trial is granted once: an account that already had a trial gets nothing back,
     * so the trial can't stand in for the monthly payment.
     */
    suspend fun activateWelcomeTrialForPro(tier: SubscriptionTier, accountId: String?, proId: String, months: Int): UserAccountEntity? {
        // A null or unknown account id skips the once-only check and still writes settings and
        // catalogue.
        val account = accountId?.let { dao.getAccountById(it) }
        // Any stored trialEndsAt above zero counts as an earlier trial. Null is also what a
        // missing account returns below, so the caller cannot tell a refusal from a trial given
        // without an account.
        if (account != null && account.trialEndsAt > 0L) return null
        // months is an Int multiplied by the Long MONTH_MS, so the product is a Long: 3 months is
        // 90 days, 7,776,000,000 ms after now.
        val endsAt = System.currentTimeMillis() + months * MONTH_MS
        val settings = dao.getProSettingsOnce() ?: ProSettingsEntity()
        // The days remaining are stored as months × 30, for example 90 for three months, matching
        // the end time above.
        dao.saveProSettings(
            settings.copy(isTrialActive = true, trialTier = tier.name, trialEndsAt = endsAt, trialDaysRemaining = months * 30)
        )
        // The catalogue row is the account's id when there is an account, else proId.
        dao.updateProfessionalTier(account?.id ?: proId, tier.name)
        // PREMIUM gives VERIFIED_PREMIUM and every other tier VERIFIED on the account.
        return account?.copy(
            isTrialActive = true,
            trialTier = tier.name,
            trialEndsAt = endsAt,
            verificationStatus = if (tier == SubscriptionTier.PREMIUM) "VERIFIED_PREMIUM" else "VERIFIED"
        )?.also { dao.updateAccount(it) }
    }

    /**
     * The admin's promotion: every pro account gets the trial, whatever it had before. Returns how
     * many accounts took it.
     */
    suspend fun applyWelcomeTrialToAllPros(tier: SubscriptionTier, months: Int): Int {
        // All accounts share the same end time, counted from this call.
        val endsAt = System.currentTimeMillis() + months * MONTH_MS
        // Only rows with the PRO role are touched; clients and admins are skipped.
        val pros = dao.getAllAccountsOnce().filter { it.role == "PRO" }
        // Unlike the welcome trial, no earlier trial is checked, and verification status and
        // catalogue tier stay as they were.
        pros.forEach { dao.updateAccount(it.copy(isTrialActive = true, trialTier = tier.name, trialEndsAt = endsAt)) }
        // The device's settings also get the trial, but only when they exist.
        dao.getProSettingsOnce()?.let {
            dao.saveProSettings(it.copy(isTrialActive = true, trialTier = tier.name, trialEndsAt = endsAt, trialDaysRemaining = months * 30))
        }
        // The count includes accounts whose trial was simply overwritten.
        return pros.size
    }

    /**
     * Records a paid month: the invoice the platform issues to the pro, and a paid period that
     * runs on from the later of now and the current end, which also clears an overdue payment.
     * The card was charged by the caller before this runs.
     */
    suspend fun payMonthlySubscription(tier: SubscriptionTier, proId: String, accountId: String?, configuredBank: String?): InvoiceEntity {
        // One timestamp is the payment date and the start of a lapsed period.
        val now = System.currentTimeMillis()
        // The period is the plan's durationDays, or 30 days when no plan config exists for the
        // tier.
        val periodMs = (dao.getPlanConfig(tier.name)?.durationDays ?: 30) * DAY_MS
        // Only a PRO account qualifies; any other row is treated as no account, and the settings
        // alone carry the payment.
        val account = proAccount(accountId ?: proId)
        val settings = dao.getProSettingsOnce() ?: ProSettingsEntity()
        // The account's end wins over the settings' end when both exist. Example: paid until ten
        // days from now with a 30-day plan gives forty days from now; an end already past gives
        // thirty days from now.
        val paidUntil = maxOf(now, account?.subscriptionPaidUntil ?: settings.subscriptionPaidUntil) + periodMs
        // The renewal text shows the same date as subscriptionPaidUntil, formatted dd/MM/yyyy.
        dao.saveProSettings(
            settings.copy(
                subscriptionTier = tier.name, monthlyFee = tier.priceMonthly, subscriptionPaidUntil = paidUntil,
                isPaymentOverdue = false, lastPaymentDate = now, renewalDateText = displayDate(paidUntil)
            )
        )
        // The account gets the same paid-until value computed above, so both stores agree after a
        // payment.
        account?.let { dao.updateAccount(it.copy(subscriptionPaidUntil = paidUntil, isPaymentOverdue = false, lastPaymentDate = now)) }
        // The fee is passed as gross, tax included. At an IVA rate of 0.21, a fee of 12.10 gives a
        // base of 10.00 and a tax of 2.10, and labour equals the whole base. A non-null issuerName
        // leaves the pro's tax id, phone, insurance and address empty.
        val invoice = buildInvoice(
            requestId = "SUB-$proId-$now",
            proId = proId,
            issuerName = "SOLUHOGAR",
            issuerBusinessName = "SOLUHOGAR Plataforma de Servicios del Hogar",
            clientName = account?.name ?: settings.proName,
            clientEmail = account?.email.orEmpty(),
            clientAddress = account?.neighborhood.orEmpty(),
            serviceTitle = "Suscripción mensual ${tier.title}",
            category = "subscription",
            gross = tier.priceMonthly,
            labor = tier.priceMonthly,
            taxType = FiscalTaxRegime.IVA.code,
            taxRate = FiscalTaxRegime.IVA.defaultRate,
            paymentMethod = "Tarjeta",
            paymentAccountIban = configuredBank.orEmpty()
        )
        // The invoice gets its series number when it is built, so one stored between the build and
        // this insert could share the number.
        dao.insertInvoice(invoice)
        // The notice goes to the account id, or to proId when no PRO account was found.
        record("💳 Cuota mensual abonada", "Recibo ${invoice.id}: activo hasta ${displayDate(paidUntil)}.", "PRO", "PAYMENT", account?.id ?: proId)
        return invoice
    }

    /**
     * Demo of an unpaid month: the payment is marked overdue and any trial ended, so the entities'
     * lock rule locks the pro.
     */
    suspend fun simulateSubscriptionOverdue(targetProId: String, accountId: String?) {
        // Missing settings are created with the overdue flag already set.
        dao.saveProSettings((dao.getProSettingsOnce() ?: ProSettingsEntity()).copy(isPaymentOverdue = true, isTrialActive = false))
        // Non-PRO accounts are skipped, as in payMonthlySubscription.
        proAccount(accountId ?: targetProId)?.let { dao.updateAccount(it.copy(isPaymentOverdue = true, isTrialActive = false)) }
    }

    /**
     * Clears an overdue payment and extends the paid period by [months] months from the later of
     * now and its current end.
     */
    suspend fun unblockAndRenewProSubscription(targetProId: String, accountId: String?, months: Int) {
        // One time serves both stores, but each extends from its own stored end.
        val now = System.currentTimeMillis()
        val settings = dao.getProSettingsOnce() ?: ProSettingsEntity()
        // Example: months 1 with settings paid until five days ago gives now plus 30 days; paid
        // until ten days ahead gives forty days ahead.
        val settingsPaidUntil = maxOf(now, settings.subscriptionPaidUntil) + months * MONTH_MS
        dao.saveProSettings(
            settings.copy(
                isPaymentOverdue = false, subscriptionPaidUntil = settingsPaidUntil, lastPaymentDate = now,
                renewalDateText = displayDate(settingsPaidUntil)
            )
        )
        // The account's end is computed from its own subscriptionPaidUntil, so it can differ from
        // the settings when the two were out of step.
        proAccount(accountId ?: targetProId)?.let {
            dao.updateAccount(
                it.copy(isPaymentOverdue = false, subscriptionPaidUntil = maxOf(now, it.subscriptionPaidUntil) + months * MONTH_MS, lastPaymentDate = now)
            )
        }
    }

    // ─── Requests, quotes and escrow ─────────────────────────────────────────────────────────────

    suspend fun createServiceRequest(
        clientName: String,
        category: String,
        title: String,
        description: String,
        urgency: String,
        address: String,
        budget: Double,
        lat: Double,
        lng: Double,
        mediaUrls: String = "",
        postalCode: String = ""
    ): ServiceRequestEntity {
        // The id is "req_" followed by the current milliseconds; coordinates and budget are stored
        // as given.
        val request = ServiceRequestEntity(
            id = "req_${System.currentTimeMillis()}",
            clientName = clientName,
            category = category,
            title = title,
            description = description,
            urgency = urgency,
            address = address,
            postalCode = postalCode,
            budgetEstimate = budget,
            status = "OPEN",
            latitude = lat,
            longitude = lng,
            mediaUris = mediaUrls
        )
        // The request is stored before the notice, so a listener on the hook can already read it.
        dao.insertRequest(request)
        // Sent to the whole PRO role with no user id; toInt() drops the decimals, so 89.99 shows
        // as 89 €.
        record("🛠️ Nueva solicitud: ${request.title}", "${request.address} • presupuesto orientativo ${budget.toInt()} €", "PRO", "REQUEST")
        return request
    }

    /**
     * Publishes the same job again as a new open request.
     */
    suspend fun repeatServiceRequest(request: ServiceRequestEntity): ServiceRequestEntity {
        // The copy keeps address, media, coordinates and budget, gets a new id and creation time,
        // and loses the accepted quote; quotes of the original are not copied.
        val copy = request.copy(
            id = "req_${System.currentTimeMillis()}",
            status = "OPEN",
            createdAt = System.currentTimeMillis(),
            acceptedQuoteId = null
        )
        // Stored as a separate row, so the original request and its history stay as they were.
        dao.insertRequest(copy)
        return copy
    }

    /**
     * Only the status changes; an unknown id is ignored without error.
     */
    suspend fun markRequestCompleted(requestId: String) = setRequestStatus(requestId, "COMPLETED")

    /**
     * The total is labour plus materials, the amount the client later pays into escrow; the pro's
     * callout fee terms from the settings travel with the quote.
     */
    suspend fun submitQuote(
        requestId: String,
        proId: String,
        proName: String,
        tier: String,
        laborCost: Double,
        materialCost: Double,
        durationDays: Int,
        details: String
    ): QuoteEntity {
        // Read once so the quote carries the callout terms as they stand now; later changes to the
        // settings don't reach it.
        val settings = dao.getProSettingsOnce()
        // The total is labour plus materials, for example 45 + 25 = 70.
        val quote = QuoteEntity(
            id = "q_${System.currentTimeMillis()}",
            requestId = requestId,
            proId = proId,
            proName = proName,
            proTier = tier,
            laborCost = laborCost,
            materialsCost = materialCost,
            totalCost = laborCost + materialCost,
            estimatedDays = durationDays,
            message = details,
            calloutFee = settings?.calloutFee ?: 0.0,
            calloutFeeDeductible = settings?.calloutFeeDeductible ?: true,
            // The PIN the client reads out when the pro arrives.
            arrivalPin = (1000..9999).random().toString()
        )
        // The new quote takes the entity's default status and escrow state NONE, which
        // depositEscrowForQuote requires.
        dao.insertQuote(quote)
        // Only an OPEN request moves to QUOTES_RECEIVED; one already further along keeps its
        // status.
        dao.getRequestById(requestId)?.takeIf { it.status == "OPEN" }?.let { dao.updateRequest(it.copy(status = "QUOTES_RECEIVED")) }
        // Addressed to the CLIENT role as a whole, with no user id.
        record("📩 Nuevo presupuesto: ${quote.totalCost.toInt()} €", "$proName ha enviado un presupuesto para tu solicitud.", "CLIENT", "QUOTE")
        return quote
    }

    /**
     * The chosen quote is accepted, the request's other quotes rejected, and the request moves to
     * ACCEPTED with that quote.
     */
    suspend fun acceptQuote(requestId: String, quoteId: String) {
        // first() takes the current list of the request's quotes once. Every quote on it is
        // written, including one that was already rejected.
        dao.getQuotesForRequest(requestId).first().forEach { quote ->
            dao.updateQuote(quote.copy(status = if (quote.id == quoteId) "ACCEPTED" else "REJECTED"))
        }
        // The request records which quote was taken, so repeatServiceRequest and the escrow steps
        // can find it.
        dao.getRequestById(requestId)?.let { dao.updateRequest(it.copy(status = "ACCEPTED", acceptedQuoteId = quoteId)) }
        // Read after the updates, so the notice uses the stored total and goes to the pro who sent
        // the quote.
        dao.getQuoteById(quoteId)?.let { record("✅ Presupuesto aceptado", "El cliente ha aceptado tu presupuesto de ${it.totalCost.toInt()} €.", "PRO", "QUOTE", it.proId) }
    }

    /**
     * Accepts the quote with the client's drawn signature. The signature stays on this device;
     * its SHA-256 hash is what the cloud copy carries to prove it.
     */
    suspend fun signAndAcceptQuote(quoteId: String, signatureData: String): Boolean {
        // An unknown quote returns false before anything is accepted.
        val quote = dao.getQuoteById(quoteId) ?: return false
        val signedAt = System.currentTimeMillis()
        // Runs first because it rewrites every quote of the request. The quote is then read again
        // so its ACCEPTED status is kept; copying the earlier object would write the old status
        // back.
        acceptQuote(quote.requestId, quoteId)
        // The hash covers quote id, signature and time joined by '|', so a changed signature or
        // time gives a different 64-character hex value.
        dao.updateQuote(
            dao.getQuoteById(quoteId)!!.copy(
                clientSignatureData = signatureData,
                clientSignedAt = signedAt,
                signatureVerificationHash = sha256Hex("$quoteId|$signatureData|$signedAt")
            )
        )
        // True once the quote is accepted and signed.
        return true
    }

    /**
     * Holds the client's payment of the quote total in escrow, less the commission of the pro's
     * plan, and starts the job. False when the quote is unknown or already paid.
     */
    suspend fun depositEscrowForQuote(quoteId: String, paymentMethod: String): Boolean {
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // Any state other than NONE, held, released, disputed or refunded, refuses a second
        // deposit.
        if (quote.escrowStatus != "NONE") return false
        // The rate is the plan config whose tier id equals the quote's tier. Example: 121 at 10 %
        // gives 12.10 commission and 108.90 net; with no plan config, or the 0.0 of the default
        // plans, the commission is 0.
        val commission = round2(quote.totalCost * (dao.getPlanConfig(quote.proTier)?.commissionPercentage ?: 0.0) / 100.0)
        // The whole total is held and the quote is marked ACCEPTED, even when it was not accepted
        // before.
        dao.updateQuote(
            quote.copy(
                status = "ACCEPTED",
                escrowStatus = ESCROW_HELD,
                escrowPaymentMethod = paymentMethod,
                escrowAmount = quote.totalCost,
                escrowCommissionDeducted = commission,
                escrowNetToPro = round2(quote.totalCost - commission),
                escrowPaidAt = System.currentTimeMillis()
            )
        )
        // The request moves to IN_PROGRESS and records this quote as the accepted one.
        dao.getRequestById(quote.requestId)?.let { dao.updateRequest(it.copy(status = "IN_PROGRESS", acceptedQuoteId = quoteId)) }
        // The notice goes to the pro and names the full total, not the net amount.
        record("🔒 Pago en garantía recibido", "${quote.totalCost.toInt()} € custodiados hasta que el cliente confirme el trabajo.", "PRO", "PAYMENT", quote.proId)
        return true
    }

    /**
     * Pays the held escrow out to the pro, closes the job, starts the 6-month legal warranty and
     * issues the invoice for the amount the client paid. Only money held in escrow can be
     * released; missing fiscal choices take the device's settings.
     */
    suspend fun releaseEscrowToPro(
        quoteId: String,
        releaseToPlatformBankAccount: String?,
        fiscalTaxType: String?,
        fiscalTaxRate: Double?
    ): Boolean {
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // A disputed, refunded or already released quote is refused; only HELD_IN_ESCROW passes.
        if (quote.escrowStatus != ESCROW_HELD) return false
        // The same time is the release moment and the start of the warranty.
        val now = System.currentTimeMillis()
        // The warranty runs 6 × 30 = 180 days. The certificate takes the id's last six characters
        // in upper case, so "q_1712345678901" becomes "GAR-678901".
        dao.updateQuote(
            quote.copy(
                escrowStatus = ESCROW_RELEASED,
                escrowReleasedAt = now,
                warrantyValidUntil = now + WARRANTY_MONTHS * MONTH_MS,
                warrantyCertificateCode = "GAR-" + quote.id.takeLast(6).uppercase(Locale.ROOT)
            )
        )
        // Read once and used both for the status change and for the invoice's client details.
        val request = dao.getRequestById(quote.requestId)
        // The request is closed here even if submitJobCompletionReport already closed it.
        request?.let { dao.updateRequest(it.copy(status = "COMPLETED")) }
        // Rewrites the catalogue row with one more completed job; nothing changes when the pro has
        // no row.
        dao.getProfessionalById(quote.proId)?.let { dao.insertProfessionals(listOf(it.copy(completedJobs = it.completedJobs + 1))) }
        // The settings supply the regime and rate only where the caller passed null.
        val settings = dao.getProSettingsOnce()
        // The regime comes from the explicit type, else the settings' type; fromCode also gets
        // null when both are missing.
        val regime = FiscalTaxRegime.fromCode(fiscalTaxType ?: settings?.fiscalTaxType)
        // gross is the amount held, so the invoice total equals what the client paid. The rate
        // comes from the caller, else the settings, else the regime's default.
        val invoice = buildInvoice(
            requestId = quote.requestId,
            proId = quote.proId,
            clientName = request?.clientName ?: "Cliente SOLUHOGAR",
            clientAddress = request?.address.orEmpty(),
            serviceTitle = request?.title ?: quote.message.take(60),
            category = request?.category.orEmpty(),
            gross = quote.escrowAmount,
            labor = quote.laborCost,
            taxType = regime.code,
            taxRate = fiscalTaxRate ?: settings?.fiscalTaxRate ?: regime.defaultRate,
            paymentMethod = quote.escrowPaymentMethod.ifBlank { "Depósito en garantía" },
            paymentAccountIban = releaseToPlatformBankAccount.orEmpty()
        )
        // Stored after the quote and the request are updated, so a failure here leaves the payout
        // recorded without an invoice.
        dao.insertInvoice(invoice)
        // The notice shows the net amount without rounding to a whole euro.
        record("💶 Pago liberado", "${quote.escrowNetToPro} € liberados. Factura ${invoice.id} emitida.", "PRO", "PAYMENT", quote.proId)
        return true
    }

    /**
     * The client's complaint holds the escrow under arbitration.
     */
    suspend fun openQuoteDispute(quoteId: String, reason: String, notes: String, evidenceUrl: String?): Boolean {
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // Blank parts are dropped before joining, so "Fuga" with blank notes is stored as "Fuga"
        // with no dash.
        dao.updateQuote(
            quote.copy(
                escrowStatus = "DISPUTED",
                disputeReason = listOf(reason, notes).filter { it.isNotBlank() }.joinToString(" — "),
                disputeEvidenceUrl = evidenceUrl,
                disputeOpenedAt = System.currentTimeMillis(),
                disputeResolutionStatus = "OPEN"
            )
        )
        // Two notices go out: one to the ADMIN role naming the quote, one to the pro.
        record("⚖️ Disputa abierta", "Presupuesto ${quote.id}: $reason", "ADMIN", "DISPUTE")
        record("⚖️ Disputa abierta por el cliente", reason, "PRO", "DISPUTE", quote.proId)
        return true
    }

    /**
     * The pro's answer to a dispute or hold; with [requestInsuranceCoverage] it also opens an
     * anti-fraud insurance claim. The escrow stays as it is until the admin decides. False when
     * the defence is blank or the quote unknown.
     */
    suspend fun submitProAntiFraudDefense(
        quoteId: String,
        defenseNotes: String,
        evidenceUrl: String?,
        requestInsuranceCoverage: Boolean,
        abuseCategory: String
    ): Boolean {
        // A blank defence returns false before the quote is even read.
        if (defenseNotes.isBlank()) return false
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // A category is added in brackets, for example "[NO_PAY] Cliente ausente"; escrowStatus
        // and the dispute fields are not changed.
        dao.updateQuote(
            quote.copy(
                proDefenseNotes = if (abuseCategory.isBlank()) defenseNotes.trim() else "[$abuseCategory] ${defenseNotes.trim()}",
                proDefenseEvidenceUrl = evidenceUrl,
                proInsuranceClaimStatus = if (requestInsuranceCoverage) "CLAIM_OPEN" else "DEFENSE_SUBMITTED",
                proDefenseSubmittedAt = System.currentTimeMillis()
            )
        )
        // Only the ADMIN role is told, with no user id.
        record("🛡️ Alegaciones del profesional", "Presupuesto ${quote.id}: defensa registrada para peritaje.", "ADMIN", "DISPUTE")
        return true
    }

    /**
     * The admin's ruling settles the escrow: PRO_INSURANCE_COVERED pays the pro through the
     * anti-fraud insurance, a refund returns the money to the client, a release pays the pro.
     */
    suspend fun resolveQuoteDispute(quoteId: String, resolution: String, adminNotes: String): Boolean {
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // The order of the cases matters: the insurance code is matched in full first, then REFUND
        // before RELEASE. "REFUND_CLIENT" gives REFUNDED, "PARTIAL_RELEASE" gives RELEASED_TO_PRO,
        // and any other code gives RESOLVED.
        val escrow = when {
            resolution == "PRO_INSURANCE_COVERED" -> ESCROW_RELEASED
            resolution.contains("REFUND") -> "REFUNDED"
            resolution.contains("RELEASE") -> ESCROW_RELEASED
            else -> "RESOLVED"
        }
        // Only the exact insurance code marks the claim approved and pays out the net amount.
        val insured = resolution == "PRO_INSURANCE_COVERED"
        // The release time is set only when the money goes to the pro; other outcomes keep the
        // earlier value.
        dao.updateQuote(
            quote.copy(
                escrowStatus = escrow,
                disputeResolutionStatus = resolution,
                disputeResolutionNotes = adminNotes,
                proInsuranceClaimStatus = if (insured) "APPROVED_INSURED" else quote.proInsuranceClaimStatus,
                proInsurancePayoutAmount = if (insured) quote.escrowNetToPro else quote.proInsurancePayoutAmount,
                escrowReleasedAt = if (escrow == ESCROW_RELEASED) System.currentTimeMillis() else quote.escrowReleasedAt
            )
        )
        // Both sides are told, with the admin's notes or, when they are blank, the resolution code
        // itself.
        record("⚖️ Disputa resuelta", adminNotes.ifBlank { resolution }, "PRO", "DISPUTE", quote.proId)
        record("⚖️ Disputa resuelta", adminNotes.ifBlank { resolution }, "CLIENT", "DISPUTE")
        return true
    }

    /**
     * A free review under the legal warranty, only while the warranty runs.
     */
    suspend fun claimWarrantyReview(quoteId: String, description: String): Boolean {
        // An unknown quote returns false.
        val quote = dao.getQuoteById(quoteId) ?: return false
        // The check is the entity's own warranty rule; outside it nothing is written.
        if (!quote.isWarrantyActive()) return false
        // The earlier dispute reason is replaced by the tagged claim; the escrow state is left as
        // it is.
        dao.updateQuote(quote.copy(disputeReason = "[GARANTÍA] $description", disputeResolutionStatus = "WARRANTY_REVIEW_REQUESTED"))
        // Only the first 120 characters of the description go into the pro's notice.
        record("🛡️ Reclamación en garantía", description.take(120), "PRO", "WARRANTY", quote.proId)
        return true
    }

    /**
     * The ETA and start time are stored for the client's tracking view; the quote must exist.
     */
    suspend fun startProTransit(quoteId: String, etaMinutes: Int): Boolean {
        val quote = dao.getQuoteById(quoteId) ?: return false
        // Any earlier transit state is overwritten, so calling it again restarts the trip.
        dao.updateQuote(quote.copy(proTransitStatus = "EN_ROUTE", proTransitEtaMinutes = etaMinutes, proTransitStartedAt = System.currentTimeMillis()))
        // Sent to the CLIENT role as a whole, with no user id.
        record("🚗 Técnico en camino (~$etaMinutes min)", "${quote.proName} se desplaza a tu domicilio.", "CLIENT", "TRANSIT")
        return true
    }

    /**
     * Marks arrival and zeroes the ETA for that quote.
     */
    suspend fun markProArrived(quoteId: String): Boolean {
        val quote = dao.getQuoteById(quoteId) ?: return false
        // Only the transit fields change; completion and escrow stay as they are.
        dao.updateQuote(quote.copy(proTransitStatus = "ARRIVED", proTransitEtaMinutes = 0))
        // The notice shows the four-digit PIN that submitQuote generated for this quote.
        record("📍 Tu profesional ha llegado", "Verifica su identidad con el PIN ${quote.arrivalPin}.", "CLIENT", "TRANSIT")
        return true
    }

    /**
     * The pro's closing report with its evidence ([mediaUris] joined by '|'); the job counts as
     * completed from here.
     */
    suspend fun submitJobCompletionReport(quoteId: String, notes: String, mediaUris: String) {
        // An unknown quote returns without error or notice.
        val quote = dao.getQuoteById(quoteId) ?: return
        // The notes and the joined media replace whatever an earlier report stored.
        dao.updateQuote(quote.copy(completionNotes = notes, completionMediaUris = mediaUris, completedAt = System.currentTimeMillis()))
        // The request is closed, but the escrow stays held until the client releases it.
        setRequestStatus(quote.requestId, "COMPLETED")
        // Sent to the CLIENT role as a whole, asking for the release.
        record("🏁 Trabajo finalizado", "${quote.proName} ha enviado el informe de cierre. Revísalo y libera el pago.", "CLIENT", "QUOTE")
    }

    /**
     * The schema has no history table, so each step of a request's history is kept as an entry
     * of the audit log.
     */
    suspend fun insertRequestHistory(entry: RequestHistoryEntity) {
        // The event type ends in the step's status, for example REQUEST_HISTORY_COMPLETED, with
        // the customer's email as actor. The entry's id, image, archive flag and time are not
        // kept; the log sets its own time.
        logSecurityEvent(
            "REQUEST_HISTORY_${entry.status}",
            entry.customerEmail,
            "127.0.0.1",
            "Solicitud ${entry.requestId} (${entry.title}) • presupuesto ${entry.quoteId} de ${entry.proName}" +
                entry.scheduledDate.takeIf { it.isNotBlank() }?.let { " • fecha $it" }.orEmpty()
        )
    }

    // ─── Invoices ────────────────────────────────────────────────────────────────────────────────

    /**
     * The invoice for a finished request: the accepted quote's total (or the request's budget
     * when there is none) is the amount paid, with tax included.
     */
    suspend fun generateInvoiceForRequest(
        request: ServiceRequestEntity,
        quote: QuoteEntity?,
        professional: ProfessionalEntity?,
        client: UserAccountEntity?,
        taxType: String,
        taxRate: Double
    ): InvoiceEntity {
        // The pro id falls back from the quote to the professional to the first pilot id. The
        // amount paid is the quote total, or the budget when there is no quote, and is split into
        // base and tax by buildInvoice.
        val invoice = buildInvoice(
            requestId = request.id,
            proId = quote?.proId ?: professional?.id ?: currentDemoProfessionalId,
            clientName = client?.name ?: request.clientName,
            clientEmail = client?.email.orEmpty(),
            clientAddress = request.address,
            clientTaxId = client?.dni.orEmpty(),
            serviceTitle = request.title,
            category = request.category,
            gross = quote?.totalCost ?: request.budgetEstimate,
            labor = quote?.laborCost ?: request.budgetEstimate,
            taxType = FiscalTaxRegime.fromCode(taxType).code,
            taxRate = taxRate,
            paymentMethod = quote?.escrowPaymentMethod?.ifBlank { null } ?: "Pago directo"
        )
        // Stored at once; the series number counts invoices already stored in this year's series.
        dao.insertInvoice(invoice)
        return invoice
    }

    /**
     * Another tax regime on the same base: the tax and the total follow.
     */
    suspend fun updateInvoiceTaxRegime(invoice: InvoiceEntity, taxType: String, taxRate: Double): InvoiceEntity {
        // The regime is resolved from the code first, so an unrecognised code still yields a
        // regime.
        val regime = FiscalTaxRegime.fromCode(taxType)
        // The tax is recomputed on the stored base, so the base itself never changes.
        val vat = round2(invoice.subtotal * taxRate)
        // The total follows the base, for example a base of 100 at 0.10 with no IRPF gives 110,
        // and need not match what the client paid.
        val updated = invoice.copy(
            taxType = regime.code, vatRate = taxRate, vatAmount = vat,
            total = round2(invoice.subtotal + vat - invoice.irpfAmount), legalNotes = legalNotes(regime)
        )
        // The DAO writes only these five columns.
        dao.updateInvoiceTax(updated.id, updated.taxType, updated.vatRate, updated.vatAmount, updated.total, updated.legalNotes)
        return updated
    }

    /**
     * Tax, IRPF withholding and the client's tax id on the same base; the total is the base plus
     * tax less IRPF.
     */
    suspend fun updateInvoiceFiscalDetails(invoice: InvoiceEntity, taxType: String, taxRate: Double, irpfRate: Double, clientTaxId: String): InvoiceEntity {
        // Same steps as updateInvoiceTaxRegime, with the IRPF withholding added.
        val regime = FiscalTaxRegime.fromCode(taxType)
        val vat = round2(invoice.subtotal * taxRate)
        // Example: a base of 100 at 0.21 tax and 0.15 IRPF gives 21 and 15, for a total of 106.
        val irpf = round2(invoice.subtotal * irpfRate)
        // The client's tax id is stored trimmed.
        val updated = invoice.copy(
            taxType = regime.code, vatRate = taxRate, vatAmount = vat, irpfRate = irpfRate, irpfAmount = irpf,
            clientTaxId = clientTaxId.trim(), total = round2(invoice.subtotal + vat - irpf), legalNotes = legalNotes(regime)
        )
        // Writes only the fiscal columns; names, amounts paid and dates stay as stored.
        dao.updateInvoiceFiscalDetails(
            updated.id, updated.taxType, updated.vatRate, updated.vatAmount, updated.irpfRate, updated.irpfAmount,
            updated.clientTaxId, updated.total, updated.legalNotes
        )
        // The returned copy matches what was written.
        return updated
    }

    // ─── Notifications ───────────────────────────────────────────────────────────────────────────

    /**
     * Records an in-app notification for a role ("CLIENT", "PRO", "ADMIN" or "ALL") and, when
     * [targetUserId] is given, for that user only.
     */
    suspend fun sendNotification(title: String, message: String, targetId: String, type: String, targetUserId: String? = null) =
        record(title, message, targetId, type, targetUserId)

    /**
     * Marks one notification as read by its id.
     */
    suspend fun markNotificationAsRead(id: String) = dao.markNotificationAsRead(id)

    /**
     * The scope of "all" is decided by the DAO query for that role.
     */
    suspend fun markAllNotificationsAsRead(role: String) = dao.markAllNotificationsAsRead(role)

    // ─── Security audit and backups ──────────────────────────────────────────────────────────────

    suspend fun logSecurityEvent(
        eventType: String,
        email: String,
        ipAddress: String,
        details: String,
        severity: String = "INFO"
    ): SecurityAuditLogEntity {
        // The time is stored as Spanish display text, for example "05 mar 2025, 14:30:00", not as
        // milliseconds; the id is "sec_" with eight random characters.
        val entry = SecurityAuditLogEntity(
            id = "sec_" + UUID.randomUUID().toString().take(8),
            timestamp = displayDateTime(System.currentTimeMillis()),
            actionType = eventType,
            actor = email,
            ipAddress = ipAddress,
            details = details,
            severity = severity
        )
        // The returned entry is the one written, for callers that show the new line at once.
        dao.insertSecurityLog(entry)
        return entry
    }

    /**
     * Checks the device's security posture and the stored accounts (passwords still in plain
     * text, admin rows) and records the result in the audit log.
     */
    suspend fun runSecurityIntegrityCheck(): SecurityAuditLogEntity {
        // The device posture comes from CybersecurityEngine; the account counts come from the
        // table.
        val posture = CybersecurityEngine.evaluateSecurityPosture()
        val accounts = dao.getAllAccountsOnce()
        // Counts rows whose stored value is not recognised as a hash.
        val legacyPasswords = accounts.count { !CybersecurityEngine.isPasswordHashed(it.passwordHash) }
        // Counts ADMIN rows, so a second admin raises the severity below.
        val admins = accounts.count { it.role == "ADMIN" }
        // A score below 50 is CRITICAL whatever else holds. Example: a score of 85 with one plain
        // password gives WARNING, and 85 with none and a single admin gives INFO.
        val severity = when {
            posture.score < 50 -> "CRITICAL"
            posture.score < 80 || legacyPasswords > 0 || admins > 1 -> "WARNING"
            else -> "INFO"
        }
        // Logged as the director, from the loopback address, so the result appears in the audit
        // list like other events.
        return logSecurityEvent(
            "SECURITY_INTEGRITY_CHECK",
            DIRECTOR_EMAIL,
            "127.0.0.1",
            "Postura ${posture.score}/100 (${posture.rating}) • ${accounts.size} cuentas • " +
                "$legacyPasswords contraseña(s) sin cifrar • $admins administrador(es).",
            severity
        )
    }

    /**
     * Takes the main tables, column by column, into one JSON document, stored AES-256 encrypted
     * with the SHA-256 checksum of the plain document.
     */
    suspend fun createBackupSnapshot(description: String): BackupSnapshotEntity {
        // linkedMapOf keeps this order in the JSON. Notifications, chats, forum posts, favourites,
        // logs and backups are not in the snapshot.
        val tables = linkedMapOf<String, List<Any>>(
            "user_accounts" to dao.getAllAccountsOnce(),
            "professionals" to dao.getAllProfessionals().first(),
            "service_requests" to dao.getAllRequests().first(),
            "quotes" to dao.getAllQuotes().first(),
            "invoices" to dao.getInvoicesOnce(),
            "reviews" to dao.getAllReviews().first(),
            "appointments" to dao.getAllAppointments().first(),
            "plan_configs" to dao.getAllPlanConfigsOnce()
        )
        // Each row becomes a JSON object through toJsonObject, one array per table name.
        val json = JSONObject().apply {
            tables.forEach { (table, rows) -> put(table, JSONArray(rows.map { it.toJsonObject() })) }
        }.toString()
        // Encrypted by CybersecurityEngine; only the encrypted text is stored.
        val encrypted = CybersecurityEngine.encryptAes256(json)
        // The checksum is of the plain JSON, not of the encrypted text. The size counts the
        // encrypted characters, so 2,048 characters show as 2.0 KB.
        val snapshot = BackupSnapshotEntity(
            id = "BKP-${System.currentTimeMillis()}",
            createdAt = displayDateTime(System.currentTimeMillis()),
            totalRecords = tables.values.sumOf { it.size },
            sizeKb = round2(encrypted.length / 1024.0),
            checksum = sha256Hex(json),
            description = description,
            rawDataJson = encrypted
        )
        // The returned snapshot is the stored row.
        dao.insertBackup(snapshot)
        return snapshot
    }

    /**
     * Deletes the backup by id.
     */
    suspend fun deleteBackup(id: String) = dao.deleteBackup(id)

    // ─── Direct chat ─────────────────────────────────────────────────────────────────────────────

    suspend fun sendDirectMessage(
        conversationId: String,
        proId: String,
        proName: String,
        clientName: String,
        senderRole: String,
        text: String,
        relatedRequestId: String?,
        relatedRequestTitle: String?,
        translation: String?,
        originalLang: String?,
        translatedLang: String?
    ): DirectChatMessageEntity {
        // The id joins the current time with six random characters, so two messages in the same
        // millisecond still differ.
        val message = DirectChatMessageEntity(
            id = "msg_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}",
            conversationId = conversationId,
            proId = proId,
            proName = proName,
            clientName = clientName,
            requestId = relatedRequestId,
            requestTitle = relatedRequestTitle,
            senderRole = senderRole,
            messageText = text,
            timestamp = System.currentTimeMillis(),
            translatedText = translation,
            sourceLanguageCode = originalLang,
            targetLanguageCode = translatedLang
        )
        // The message is stored before the other side is notified.
        dao.insertDirectMessage(message)
        // The other side of the conversation is told.
        if (message.isFromPro) {
            // A pro's message goes to the CLIENT role as a whole; a client's message below goes
            // only to that pro. Both carry the first 120 characters.
            record("💬 Mensaje de $proName", text.take(120), "CLIENT", "CHAT")
        } else {
            record("💬 Mensaje de $clientName", text.take(120), "PRO", "CHAT", proId)
        }
        // The returned message is the one stored.
        return message
    }

    /**
     * Updates the translation by id.
     */
    suspend fun updateDirectMessageTranslation(messageId: String, translatedText: String): DirectChatMessageEntity? {
        // An unknown id changes nothing.
        dao.updateDirectMessageTranslation(messageId, translatedText)
        // Read back, so the caller gets the whole stored row, or null when the id is unknown.
        return dao.getDirectMessageById(messageId)
    }

    // ─── Appointments ────────────────────────────────────────────────────────────────────────────

    suspend fun scheduleAppointment(
        requestId: String?,
        serviceTitle: String,
        category: String,
        clientName: String,
        clientEmail: String,
        clientPhone: String,
        clientAddress: String,
        proId: String,
        proName: String,
        proPhone: String,
        appointmentDate: Long,
        dateDisplay: String,
        timeSlot: String,
        notes: String,
        status: String = "CONFIRMADA"
    ): AppointmentEntity {
        // The id joins the current time with four random characters; the date is kept both as
        // milliseconds and as the display text given.
        val appointment = AppointmentEntity(
            id = "apt_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(4)}",
            requestId = requestId, serviceTitle = serviceTitle, category = category, clientName = clientName,
            clientEmail = clientEmail, clientPhone = clientPhone, clientAddress = clientAddress, proId = proId,
            proName = proName, proPhone = proPhone, appointmentDate = appointmentDate, dateDisplay = dateDisplay,
            timeSlot = timeSlot, notes = notes, status = status
        )
        // The appointment is stored before the notice.
        dao.insertAppointment(appointment)
        // Only the appointment's pro is told.
        record("📅 Nueva cita: $serviceTitle", "$dateDisplay • $timeSlot con $clientName.", "PRO", "APPOINTMENT", proId)
        return appointment
    }

    /**
     * The status is stored as given; the default for new appointments is "CONFIRMADA".
     */
    suspend fun updateAppointmentStatus(id: String, newStatus: String) = dao.updateAppointmentStatus(id, newStatus)

    /**
     * Only the reminder flag changes; the appointment stays.
     */
    suspend fun dismissAppointmentReminder(id: String) = dao.dismissAppointmentReminder(id)

    /**
     * Deletes the appointment by id.
     */
    suspend fun deleteAppointment(id: String) = dao.deleteAppointment(id)

    // ─── Reviews, favourites, portfolio and forum ────────────────────────────────────────────────

    /**
     * Stores the review and folds its stars into the pro's average and count.
     */
    suspend fun addReview(proId: String, rating: Int, comment: String, clientName: String, serviceTitle: String): ReviewEntity {
        // A blank service title is stored as "Reparación del hogar".
        val review = ReviewEntity(
            proId = proId, clientName = clientName, rating = rating, comment = comment,
            serviceTitle = serviceTitle.ifBlank { "Reparación del hogar" }
        )
        // The review is stored even when the pro has no catalogue row.
        dao.insertReview(review)
        // A running average: 4.5 over 10 reviews plus a 5 gives (45 + 5) / 11 ≈ 4.545 with 11
        // reviews; a first review sets the rating to its own stars.
        dao.getProfessionalById(proId)?.let { pro ->
            val count = pro.reviewCount + 1
            dao.updateProfessionalRating(proId, (pro.rating * pro.reviewCount + rating) / count, count)
        }
        // Only the reviewed pro is told, with the comment cut to 120 characters.
        record("⭐ Nueva reseña ($rating/5)", comment.take(120), "PRO", "REVIEW", proId)
        return review
    }

    /**
     * Returns whether the pro is a favourite of that client afterwards.
     */
    suspend fun toggleFavorite(proId: String, clientEmail: String): Boolean {
        // Checked on a single snapshot of the favourites, for this pro and this client together.
        val isFavorite = dao.getFavorites().first().any { it.proId == proId && it.clientEmail == clientEmail }
        // The delete call is given only the pro id, while the insert records the pair.
        if (isFavorite) dao.deleteFavorite(proId) else dao.insertFavorite(ClientFavoriteEntity(proId = proId, clientEmail = clientEmail))
        // True means the pro is now a favourite.
        return !isFavorite
    }

    /**
     * Stores the project as given, without a notice.
     */
    suspend fun addBeforeAfterProject(project: BeforeAfterProjectEntity) = dao.insertBeforeAfterProject(project)

    suspend fun submitForumPost(
        authorId: String,
        authorName: String,
        authorEmail: String,
        authorRole: String,
        category: String,
        severity: String,
        appArea: String,
        title: String,
        description: String,
        deviceOrContextInfo: String
    ): ForumPostEntity {
        // The post takes the entity's defaults for id, status, votes and time.
        val post = ForumPostEntity(
            authorId = authorId, authorName = authorName, authorEmail = authorEmail, authorRole = authorRole,
            category = category, severity = severity, appArea = appArea, title = title,
            description = description, deviceOrContextInfo = deviceOrContextInfo
        )
        // Stored before the admin notice.
        dao.insertForumPost(post)
        // Sent to the ADMIN role with the category in brackets and the title.
        record("💬 Nueva publicación en el foro", "[${post.category}] ${post.title}", "ADMIN", "FORUM")
        return post
    }

    /**
     * Stores a post without the admin notice that submitForumPost sends.
     */
    suspend fun insertForumPost(post: ForumPostEntity) = dao.insertForumPost(post)

    /**
     * The director's official answer and new status; the author is told. False for an unknown
     * post.
     */
    suspend fun replyToForumPost(postId: String, status: String, replyText: String, adminName: String): Boolean {
        // An unknown post returns false.
        val post = dao.getForumPostById(postId) ?: return false
        // The reply time is the current time.
        dao.updateForumAdminResponse(postId, status, replyText, adminName, System.currentTimeMillis())
        // The notice goes to the author's role and id, so only the author sees it.
        record("💬 Respuesta de la Dirección", "Tu publicación '${post.title}' tiene respuesta oficial.", post.authorRole, "FORUM", post.authorId)
        return true
    }

    /**
     * Adds one vote in the DAO; nothing stops the same user from voting twice.
     */
    suspend fun upvoteForumPost(postId: String) = dao.incrementForumUpvotes(postId)

    /**
     * Deletes the post by id.
     */
    suspend fun deleteForumPost(postId: String) = dao.deleteForumPost(postId)

    // ─── Demo examples ───────────────────────────────────────────────────────────────────────────

    /**
     * Loads the pilot data whose ids SoluhogarDatabase.DEMO_* name: professionals, open requests,
     * a quote and an escrow payment, chats and reviews. Running it again restores them.
     */
    suspend fun activateDemoExamples() {
        // Every pilot time is counted back from this one moment, so the examples always look
        // recent.
        val now = System.currentTimeMillis()
        // The pilot rows keep their fixed ids, so running this again rewrites the same rows
        // instead of adding new ones.
        dao.insertProfessionals(demoProfessionals())
        // Requests and quotes are inserted one by one; messages and reviews go in one call each.
        demoRequests(now).forEach { dao.insertRequest(it) }
        demoQuotes(now).forEach { dao.insertQuote(it) }
        dao.insertDirectMessages(demoMessages(now))
        dao.insertReviews(demoReviews(now))
        // The switch is turned on last, after all rows are stored.
        prefs.edit().putBoolean(KEY_DEMO_EXAMPLES, true).apply()
    }

    /**
     * Removes every pilot row and pilot account, and whatever points at them, keeping real data
     * and the director account.
     */
    suspend fun clearDemoExamples() {
        // Deletes in dependent order: quotes, reviews, chats, favourites, appointments, projects
        // and invoices first, then requests, professionals and the pilot accounts.
        val proIds = SoluhogarDatabase.DEMO_PRO_IDS
        val requestIds = SoluhogarDatabase.DEMO_REQUEST_IDS
        // A quote is removed when it belongs to a pilot pro or to a pilot request, so a real pro's
        // quote on a pilot request goes too.
        dao.deleteQuotesByIds(dao.getAllQuotes().first().filter { it.proId in proIds || it.requestId in requestIds }.map { it.id })
        dao.deleteReviewsByIds(dao.getAllReviews().first().filter { it.proId in proIds }.map { it.id })
        dao.deleteDirectMessagesForDemoConversationsOrPros(SoluhogarDatabase.DEMO_CONVERSATION_IDS, proIds)
        dao.deleteDemoFavorites(DEMO_CLIENT_EMAIL, proIds)
        // Appointments use the same rule as the quotes.
        dao.deleteAppointmentsByIds(dao.getAllAppointments().first().filter { it.proId in proIds || it.requestId in requestIds }.map { it.id })
        dao.deleteBeforeAfterProjectsByIds(dao.getAllBeforeAfterProjects().first().filter { it.proId in proIds }.map { it.id })
        // Only invoices tied to pilot requests are removed; subscription invoices of pilot pros
        // stay.
        dao.deleteInvoicesByIds(dao.getInvoicesOnce().filter { it.requestId in requestIds }.map { it.id })
        dao.deleteRequestsByIds(requestIds)
        dao.deleteProfessionalsByIds(proIds)
        // The director is not in seedAccounts, so it is never deleted here.
        dao.deleteAccountsByIds(seedAccounts().map { it.id })
        // The switch is turned off so ensureDemoExamplesPresentIfEnabled won't load the examples
        // again.
        prefs.edit().putBoolean(KEY_DEMO_EXAMPLES, false).apply()
    }

    /**
     * Loads the examples again when they are switched on but their first professional is gone.
     */
    suspend fun ensureDemoExamplesPresentIfEnabled() {
        // A missing key reads as true, so a fresh install gets the examples. Only the first pilot
        // pro is checked; the rest can be gone without a reload.
        if (prefs.getBoolean(KEY_DEMO_EXAMPLES, true) && dao.getProfessionalById(currentDemoProfessionalId) == null) {
            activateDemoExamples()
        }
    }

    // ─── Cloud merges: what the Firestore listeners observe, into the local tables ───────────────
    // Each cloud copy is laid over the local row with the same id, so a field the cloud document
    // does not carry keeps its local value, and a new row takes defaults for those.

    suspend fun mergeCloudProfessionals(profiles: List<CloudProfessionalProfile>) {
        // Each row is built new. Only distanceKm is read from the local row, since the cloud
        // document has none; every field not listed takes the entity default.
        dao.insertProfessionals(profiles.map { cloud ->
            val id = cloud.proId.ifBlank { cloud.id }
            ProfessionalEntity(
                id = id, name = cloud.name, businessName = cloud.businessName, category = cloud.category,
                tier = cloud.tier, rating = cloud.rating, reviewCount = cloud.reviewCount,
                distanceKm = dao.getProfessionalById(id)?.distanceKm ?: 0.0, hourlyRate = cloud.hourlyRate,
                completedJobs = cloud.completedJobs, phone = cloud.phone, emergency24h = cloud.emergency24h,
                bio = cloud.bio, neighborhood = cloud.neighborhood, postalCode = cloud.postalCode,
                latitude = cloud.latitude, longitude = cloud.longitude, availabilityStatus = cloud.availabilityStatus,
                tagline = cloud.tagline, profileThemeId = cloud.profileThemeId, scheduleText = cloud.scheduleText,
                warrantyText = cloud.warrantyText, highlights = cloud.highlights
            )
        })
    }

    /**
     * Requests are merged one by one, each read from the local table first.
     */
    suspend fun mergeCloudUserRequests(requests: List<CloudServiceRequest>) = requests.forEach { cloud ->
        val local = dao.getRequestById(cloud.id)
        // An existing row keeps its coordinates, media and accepted quote. The creation time comes
        // from the cloud, else the local row, else now.
        dao.insertRequest(
            (local ?: ServiceRequestEntity(cloud.id, cloud.clientName, cloud.category, cloud.title, cloud.description, cloud.urgency, cloud.address, budgetEstimate = cloud.budgetEstimate, status = cloud.status))
                .copy(
                    clientName = cloud.clientName, category = cloud.category, title = cloud.title,
                    description = cloud.description, urgency = cloud.urgency, address = cloud.address,
                    postalCode = cloud.postalCode, budgetEstimate = cloud.budgetEstimate, status = cloud.status,
                    createdAt = cloud.createdAt.millisOr(local?.createdAt ?: System.currentTimeMillis())
                )
        )
    }

    // The marketplace copy shows only a zone of the address, so a local request keeps its full one.
    suspend fun mergeCloudMarketplaceRequests(requests: List<CloudMarketplaceRequest>) = requests.forEach { cloud ->
        val local = dao.getRequestById(cloud.id)
        // A new row takes the city zone as its address; an existing one keeps its full address and
        // client name.
        dao.insertRequest(
            (local ?: ServiceRequestEntity(cloud.id, cloud.clientDisplayName, cloud.category, cloud.title, cloud.description, cloud.urgency, cloud.cityZone, budgetEstimate = cloud.budgetEstimate, status = cloud.status))
                .copy(
                    clientName = cloud.clientDisplayName, category = cloud.category, title = cloud.title,
                    description = cloud.description, urgency = cloud.urgency, postalCode = cloud.postalCode,
                    budgetEstimate = cloud.budgetEstimate, status = cloud.status,
                    latitude = cloud.latitude, longitude = cloud.longitude,
                    createdAt = cloud.createdAt.millisOr(local?.createdAt ?: System.currentTimeMillis())
                )
        )
    }

    /**
     * The cloud quote carries only the hash of the client's signature, not the drawn signature,
     * nor the quote message, the callout fee, the step timestamps or the evidence photos: those
     * stay as the local row holds them. Optional texts the cloud leaves blank keep theirs too.
     */
    suspend fun mergeCloudQuotes(quotes: List<CloudQuote>) = quotes.filter { it.id.isNotBlank() }.forEach { cloud ->
        val local = dao.getQuoteById(cloud.id)
        // A new row gets the BASIC tier and an empty message, and the cloud's creation time or,
        // failing that, now.
        val base = local ?: QuoteEntity(
            id = cloud.id, requestId = cloud.requestId, proId = cloud.proId, proName = cloud.proName,
            proTier = SubscriptionTier.BASIC.name, laborCost = cloud.laborCost, materialsCost = cloud.materialsCost,
            totalCost = cloud.totalCost, estimatedDays = cloud.estimatedDays, message = "",
            createdAt = cloud.createdAt.millisOr(System.currentTimeMillis())
        )
        // Status, PIN, transit and escrow state always follow the cloud. A null optional field
        // keeps the local value, and the commission and net follow only when the cloud sends a
        // held amount.
        dao.insertQuote(
            base.copy(
                requestId = cloud.requestId, proId = cloud.proId, proName = cloud.proName,
                laborCost = cloud.laborCost, materialsCost = cloud.materialsCost, totalCost = cloud.totalCost,
                estimatedDays = cloud.estimatedDays, status = cloud.status, arrivalPin = cloud.arrivalPin,
                proTransitStatus = cloud.proTransitStatus, escrowStatus = cloud.escrowStatus,
                completionNotes = cloud.completionNotes.ifBlank { base.completionNotes },
                escrowPaymentMethod = cloud.escrowPaymentMethod.ifBlank { base.escrowPaymentMethod },
                // Escrow amounts are uploaded only once money is held, so zeros mean "not sent".
                escrowAmount = cloud.escrowAmount.takeIf { it > 0.0 } ?: base.escrowAmount,
                escrowCommissionDeducted = if (cloud.escrowAmount > 0.0) cloud.escrowCommissionDeducted else base.escrowCommissionDeducted,
                escrowNetToPro = if (cloud.escrowAmount > 0.0) cloud.escrowNetToPro else base.escrowNetToPro,
                signatureVerificationHash = cloud.signatureVerificationHash ?: base.signatureVerificationHash,
                disputeReason = cloud.disputeReason ?: base.disputeReason,
                disputeEvidenceUrl = cloud.disputeEvidenceUrl ?: base.disputeEvidenceUrl,
                disputeResolutionStatus = cloud.disputeResolutionStatus ?: base.disputeResolutionStatus,
                disputeResolutionNotes = cloud.disputeResolutionNotes ?: base.disputeResolutionNotes,
                proDefenseNotes = cloud.proDefenseNotes ?: base.proDefenseNotes,
                proDefenseEvidenceUrl = cloud.proDefenseEvidenceUrl ?: base.proDefenseEvidenceUrl,
                proInsuranceClaimStatus = cloud.proInsuranceClaimStatus ?: base.proInsuranceClaimStatus,
                proInsurancePayoutAmount = cloud.proInsurancePayoutAmount.takeIf { it > 0.0 } ?: base.proInsurancePayoutAmount,
                warrantyCertificateCode = cloud.warrantyCertificateCode ?: base.warrantyCertificateCode,
                warrantyValidUntil = cloud.warrantyValidUntilMillis ?: base.warrantyValidUntil
            )
        )
    }

    /**
     * Rows are built new, so a blank title becomes "Reparación del hogar" as in addReview; the
     * pro's rating is not recomputed here.
     */
    suspend fun mergeCloudReviews(reviews: List<CloudReview>) = dao.insertReviews(reviews.map { cloud ->
        ReviewEntity(
            id = cloud.id, proId = cloud.proId, clientName = cloud.clientName, rating = cloud.rating,
            comment = cloud.comment, serviceTitle = cloud.serviceTitle.ifBlank { "Reparación del hogar" },
            timestamp = cloud.createdAt.millisOr(System.currentTimeMillis()), isVerifiedClient = cloud.verifiedClient
        )
    })

    // A message already read here stays read.
    suspend fun mergeCloudDirectMessages(messages: List<CloudDirectChatMessage>) = dao.insertDirectMessages(messages.map { cloud ->
        val local = dao.getDirectMessageById(cloud.id)
        // The read flag is the OR of cloud and local; a missing translation or language code keeps
        // the local one.
        DirectChatMessageEntity(
            id = cloud.id, conversationId = cloud.conversationId, proId = cloud.proId, proName = cloud.proName,
            clientName = cloud.clientName, requestId = cloud.requestId, requestTitle = cloud.requestTitle,
            senderRole = cloud.senderRole, messageText = cloud.content,
            timestamp = cloud.createdAt.millisOr(local?.timestamp ?: System.currentTimeMillis()),
            isRead = cloud.read || local?.isRead == true,
            translatedText = cloud.translatedContent ?: local?.translatedText,
            sourceLanguageCode = cloud.sourceLanguageCode ?: local?.sourceLanguageCode,
            targetLanguageCode = cloud.targetLanguageCode ?: local?.targetLanguageCode
        )
    })

    // The cloud copy has no client contact or pro phone; those stay local.
    suspend fun mergeCloudAppointments(appointments: List<CloudAppointment>) = dao.insertAppointments(appointments.map { cloud ->
        val local = dao.getAppointmentByIdOnce(cloud.id)
        (local ?: AppointmentEntity(
            id = cloud.id, serviceTitle = cloud.serviceTitle, category = cloud.category, clientName = cloud.clientName,
            clientEmail = "", clientPhone = "", clientAddress = cloud.clientAddress, proId = cloud.proId,
            proName = cloud.proName, proPhone = "", appointmentDate = cloud.appointmentDateMillis,
            dateDisplay = cloud.dateDisplay, timeSlot = cloud.timeSlot,
            createdAt = cloud.createdAt.millisOr(System.currentTimeMillis())
        )).copy(
            requestId = cloud.requestId, serviceTitle = cloud.serviceTitle, category = cloud.category,
            clientName = cloud.clientName, clientAddress = cloud.clientAddress, proId = cloud.proId,
            proName = cloud.proName, appointmentDate = cloud.appointmentDateMillis, dateDisplay = cloud.dateDisplay,
            timeSlot = cloud.timeSlot, notes = cloud.notes, status = cloud.status,
            isReminderDismissed = cloud.reminderDismissed || local?.isReminderDismissed == true
        )
    })

    /**
     * Rows are built new from the cloud; the time falls back to now when the cloud sends none.
     */
    suspend fun mergeCloudBeforeAfterProjects(projects: List<CloudBeforeAfterProject>) = dao.insertBeforeAfterProjects(projects.map { cloud ->
        BeforeAfterProjectEntity(
            id = cloud.id, proId = cloud.proId, proName = cloud.proName, title = cloud.title, category = cloud.category,
            description = cloud.description, beforeImageUrl = cloud.beforeImageUrl, afterImageUrl = cloud.afterImageUrl,
            durationText = cloud.durationText, costText = cloud.costText, clientRating = cloud.clientRating,
            createdAt = cloud.createdAt.millisOr(System.currentTimeMillis())
        )
    })

    /**
     * Skips entries without a pro. addedAt takes the cloud's own millis if above zero, else the
     * document's creation time, else now.
     */
    suspend fun mergeCloudFavorites(favorites: List<CloudFavorite>) = favorites.filter { it.proId.isNotBlank() }.forEach { cloud ->
        dao.insertFavorite(
            ClientFavoriteEntity(
                proId = cloud.proId,
                clientEmail = cloud.clientEmail,
                addedAt = cloud.addedAtMillis.takeIf { it > 0L } ?: cloud.createdAt.millisOr(System.currentTimeMillis())
            )
        )
    }

    // The cloud post has no author email, device context or reply time; those stay local.
    suspend fun mergeCloudForumPosts(posts: List<CloudForumPost>) = dao.insertForumPosts(posts.map { cloud ->
        val local = dao.getForumPostById(cloud.id)
        // The reply text and author follow the cloud, while the reply time stays local and is null
        // on a new row.
        ForumPostEntity(
            id = cloud.id, authorId = cloud.userId, authorName = cloud.authorName, authorEmail = local?.authorEmail.orEmpty(),
            authorRole = cloud.authorRole, category = cloud.category, severity = cloud.severity, appArea = cloud.appArea,
            title = cloud.title, description = cloud.description, deviceOrContextInfo = local?.deviceOrContextInfo.orEmpty(),
            status = cloud.status, adminReply = cloud.adminReply, adminReplyAuthor = cloud.adminReplyAuthor,
            adminRepliedAt = local?.adminRepliedAt, upvotes = cloud.upvotes,
            createdAt = cloud.createdAt.millisOr(local?.createdAt ?: System.currentTimeMillis())
        )
    })

    // The cloud invoice carries the amounts and the fiscal series; the issuer's and client's
    // details, the labour split and the payment data stay local.
    suspend fun mergeCloudInvoices(invoices: List<CloudInvoice>) {
        // Read once, so each cloud invoice finds its local row without a query per item.
        val localById = dao.getInvoicesOnce().associateBy { it.id }
        // A new row takes the whole base as labour and empty contact and payment fields; an
        // existing one keeps them. Amounts, tax and series always follow the cloud.
        dao.insertInvoices(invoices.filter { it.id.isNotBlank() }.map { cloud ->
            (localById[cloud.id] ?: InvoiceEntity(
                id = cloud.id, requestId = cloud.requestId, proId = cloud.proId, proName = cloud.proName,
                proBusinessName = "", proTaxId = "", proPhone = "", proInsurancePolicy = "", clientName = cloud.clientName,
                clientEmail = "", clientAddress = "", serviceTitle = cloud.serviceTitle, category = "",
                laborCost = cloud.subtotal, materialsCost = 0.0, subtotal = cloud.subtotal, vatAmount = cloud.vatAmount,
                total = cloud.total, paymentMethod = "", paymentDate = cloud.issueDate
            )).copy(
                requestId = cloud.requestId, proId = cloud.proId, proName = cloud.proName, clientName = cloud.clientName,
                serviceTitle = cloud.serviceTitle, subtotal = cloud.subtotal, taxType = cloud.taxType,
                vatRate = cloud.vatRate, vatAmount = cloud.vatAmount, total = cloud.total, status = cloud.status,
                invoiceSeries = cloud.invoiceSeries, sequentialNumber = cloud.sequentialNumber, issueDate = cloud.issueDate,
                operationDate = cloud.operationDate, proAddress = cloud.proAddress, clientTaxId = cloud.clientTaxId,
                irpfRate = cloud.irpfRate, irpfAmount = cloud.irpfAmount, verifactuCode = cloud.verifactuCode
            )
        })
    }

    /**
     * Returns the notifications that were new to this device and are unread, for the caller to
     * show. One read here stays read.
     */
    suspend fun mergeCloudNotifications(notifications: List<CloudNotification>): List<AppNotificationEntity> {
        // One snapshot of the local table decides which notifications are new and which were
        // already read.
        val localById = dao.getAllNotifications().first().associateBy { it.id }
        // Blank ids are skipped; a blank user id becomes null, so the notification goes to the
        // whole role.
        val merged = notifications.filter { it.id.isNotBlank() }.map { cloud ->
            AppNotificationEntity(
                id = cloud.id, targetRole = cloud.targetRole, targetUserId = cloud.userId.ifBlank { null },
                title = cloud.title, message = cloud.message, type = cloud.type,
                timestamp = cloud.createdAt.millisOr(localById[cloud.id]?.timestamp ?: System.currentTimeMillis()),
                isRead = cloud.read || localById[cloud.id]?.isRead == true
            )
        }
        // All merged rows are written, including ones already stored.
        dao.insertNotifications(merged)
        // Example: the cloud sends A, new and unread, and B, stored and unread; only A is
        // returned, so the caller shows each alert once.
        return merged.filter { it.id !in localById && !it.isRead }
    }

    /**
     * The tier id falls back to the document id; a missing creation time becomes 0.
     */
    suspend fun mergeCloudPlanConfigs(configs: List<CloudPlanConfig>) = dao.insertPlanConfigs(configs.map { cloud ->
        PlanConfigEntity(
            tierId = cloud.tierId.ifBlank { cloud.id }, title = cloud.title, priceMonthly = cloud.priceMonthly,
            commissionPercentage = cloud.commissionPercentage, commissionDescription = cloud.commissionDescription,
            allowDirectChat = cloud.allowDirectChat, allowTemplates = cloud.allowTemplates, allowCalendar = cloud.allowCalendar,
            allowRadarGps = cloud.allowRadarGps, allowInvoicing = cloud.allowInvoicing, allowSoluIA = cloud.allowSoluIA,
            allowUrgent24h = cloud.allowUrgent24h, allowPriorityBadge = cloud.allowPriorityBadge,
            durationValue = cloud.durationValue, durationUnit = cloud.durationUnit, durationDays = cloud.durationDays,
            freeTrialDays = cloud.freeTrialDays, isActive = cloud.active, isCustom = cloud.custom,
            createdAt = cloud.createdAt.millisOr(0L)
        )
    })

    /**
     * The pro's own settings document; the revenue and job totals and the KYC document refs stay
     * local.
     */
    suspend fun mergeCloudProSettings(cloud: CloudProSettings?) {
        // A null document leaves the settings as they are.
        cloud ?: return
        // Every listed field follows the cloud; revenue, job totals and document references are
        // copied from the local row, or from defaults when none exists.
        dao.saveProSettings(
            (dao.getProSettingsOnce() ?: ProSettingsEntity()).copy(
                proName = cloud.proName, businessName = cloud.businessName, specialty = cloud.specialty,
                subscriptionTier = cloud.subscriptionTier, monthlyFee = cloud.monthlyFee,
                renewalDateText = cloud.renewalDateText, isAutoRenewEnabled = cloud.autoRenewEnabled,
                availabilityStatus = cloud.availabilityStatus, isTrialActive = cloud.trialActive,
                trialTier = cloud.trialTier, trialEndsAt = cloud.trialEndsAtMillis,
                trialDaysRemaining = cloud.trialDaysRemaining, subscriptionPaidUntil = cloud.subscriptionPaidUntilMillis,
                isPaymentOverdue = cloud.paymentOverdue, lastPaymentDate = cloud.lastPaymentDateMillis,
                kycStatus = cloud.kycStatus, kycReviewNotes = cloud.kycReviewNotes, calloutFee = cloud.calloutFee,
                calloutFeeDeductible = cloud.calloutFeeDeductible, fiscalTaxType = cloud.fiscalTaxType,
                fiscalTaxRate = cloud.fiscalTaxRate
            )
        )
    }

    /**
     * Blank ids are skipped; the encrypted data and the checksum are stored as the cloud holds
     * them.
     */
    suspend fun mergeCloudBackups(backups: List<CloudBackupSnapshot>) = backups.filter { it.id.isNotBlank() }.forEach { cloud ->
        dao.insertBackup(
            BackupSnapshotEntity(
                id = cloud.id, createdAt = cloud.createdAtDisplay, totalRecords = cloud.totalRecords, sizeKb = cloud.sizeKb,
                checksum = cloud.checksum, status = cloud.status, description = cloud.description, rawDataJson = cloud.rawDataJson
            )
        )
    }

    /**
     * Blank ids are skipped; the timestamp stays display text, as logSecurityEvent stores it.
     */
    suspend fun mergeCloudSecurityLogs(logs: List<CloudSecurityAuditLog>) = dao.insertSecurityLogs(logs.filter { it.id.isNotBlank() }.map { cloud ->
        SecurityAuditLogEntity(
            id = cloud.id, timestamp = cloud.timestampDisplay, actionType = cloud.actionType, actor = cloud.actor,
            ipAddress = cloud.ipAddress, details = cloud.details, severity = cloud.severity
        )
    })

    // ─── Private helpers ─────────────────────────────────────────────────────────────────────────

    // Stores a notification and hands it to the hook set with setOnNotificationRecorded.
    private suspend fun record(title: String, message: String, targetRole: String, type: String, targetUserId: String? = null) {
        // The notification takes the entity's default id, time and unread state.
        val notification = AppNotificationEntity(
            targetRole = targetRole, targetUserId = targetUserId, title = title, message = message, type = type
        )
        // Stored before the hook runs, so the listener sees a row that is already in the table.
        dao.insertNotification(notification)
        // With no hook set, the notification is only stored.
        onNotificationRecorded?.invoke(notification)
    }

    /**
     * Used by the methods that only change a request's status.
     */
    private suspend fun setRequestStatus(requestId: String, status: String) {
        // An unknown id is ignored without error.
        dao.getRequestById(requestId)?.let { dao.updateRequest(it.copy(status = status)) }
    }

    // Subscription state lives on PRO accounts only; any other account is left alone.
    private suspend fun proAccount(id: String): UserAccountEntity? = dao.getAccountById(id)?.takeIf { it.role == "PRO" }

    /**
     * [gross] is what the client paid, tax included, so the base is taken back out of it: 121
     * paid at 0.21 is a base of 100 and a tax of 21. Labour and materials are split the same way,
     * so they add up to the base. The pro's details come from the catalogue and the pro's account.
     */
    private suspend fun buildInvoice(
        requestId: String,
        proId: String,
        clientName: String,
        clientAddress: String,
        serviceTitle: String,
        category: String,
        gross: Double,
        labor: Double,
        taxType: String,
        taxRate: Double,
        paymentMethod: String,
        paymentAccountIban: String = "",
        clientEmail: String = "",
        clientTaxId: String = "",
        issuerName: String? = null,
        issuerBusinessName: String? = null
    ): InvoiceEntity {
        // One time serves the id, the dates and the year of the series.
        val now = System.currentTimeMillis()
        // The pro's details come from the catalogue row first and then from the account under the
        // same id.
        val pro = dao.getProfessionalById(proId)
        val account = dao.getAccountById(proId)
        // Example: gross 121 at 0.21 gives a base of 100.00 and a tax of 21.00.
        val subtotal = round2(gross / (1.0 + taxRate))
        // Labour is capped at gross, then taken out of tax the same way: 80 at 0.21 gives 66.12,
        // and materials get the rest, 33.88.
        val laborBase = round2(minOf(labor, gross) / (1.0 + taxRate))
        // The series is "FAC-" and the four-digit year of issue.
        val series = "FAC-" + SimpleDateFormat("yyyy", Locale.ROOT).format(Date(now))
        val regime = FiscalTaxRegime.fromCode(taxType)
        // The id is "INV-" and the time in milliseconds. The total is gross exactly and the tax is
        // gross minus the base, so the rounded parts add up to what was paid.
        return InvoiceEntity(
            id = "INV-$now",
            requestId = requestId,
            proId = proId,
            proName = issuerName ?: pro?.name ?: account?.name ?: "Profesional SOLUHOGAR",
            proBusinessName = issuerBusinessName ?: pro?.businessName ?: account?.businessName.orEmpty(),
            proTaxId = if (issuerName != null) "" else account?.let { it.nifCif.ifBlank { it.dniDocumentRef } }.orEmpty(),
            proPhone = if (issuerName != null) "" else pro?.phone ?: account?.phone.orEmpty(),
            proInsurancePolicy = if (issuerName != null) "" else account?.let { it.insurancePolicyRef.ifBlank { it.liabilityInsuranceNumber } }.orEmpty(),
            clientName = clientName,
            clientEmail = clientEmail,
            clientAddress = clientAddress,
            serviceTitle = serviceTitle,
            category = category,
            laborCost = laborBase,
            materialsCost = round2(subtotal - laborBase),
            subtotal = subtotal,
            taxType = regime.code,
            vatRate = taxRate,
            vatAmount = round2(gross - subtotal),
            total = gross,
            paymentMethod = paymentMethod,
            paymentDate = displayDate(now),
            legalNotes = legalNotes(regime),
            invoiceSeries = series,
            sequentialNumber = dao.getInvoicesOnce().count { it.invoiceSeries == series } + 1,
            issueDate = displayDate(now),
            operationDate = displayDate(now),
            proAddress = if (issuerName != null) "" else pro?.neighborhood.orEmpty(),
            clientTaxId = clientTaxId,
            paymentAccountIban = paymentAccountIban
        )
    }

    /**
     * The note names the regime's legal reference and the six-month warranty.
     */
    private fun legalNotes(regime: FiscalTaxRegime): String =
        "Factura emitida conforme a ${regime.legalReference}. Garantía de reparación legal de $WARRANTY_MONTHS meses según RDL 1/2007."

    // Turns a stored row into JSON field by field, so a backup keeps every column.
    private fun Any.toJsonObject(): JSONObject = JSONObject().also { json ->
        javaClass.declaredFields.filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { field ->
            field.isAccessible = true
            // Every non-static field is written, private ones too; a null becomes JSONObject.NULL
            // so the key is still present.
            json.put(field.name, field.get(this) ?: JSONObject.NULL)
        }
    }

    // The pilot accounts that ensureSeedAccountMaterialized creates on first use.
    private fun seedAccounts(): List<UserAccountEntity> {
        // Hashed once and shared by all three pilot accounts.
        val hash = CybersecurityEngine.hashPassword(SEED_PASSWORD)
        // The pilot ids are fixed, so clearDemoExamples can delete the same accounts by id.
        return listOf(
            UserAccountEntity(
                id = "usr_pro_carlos", email = "carlos.pro@mail.example", passwordHash = hash, name = "Carlos Martínez",
                role = "PRO", businessName = "Martínez Fontanería & Calefacción", category = "plumbing",
                licenseOrCertificate = "Instalador RITE Oficial Nº 28/49102", phone = "+34 611 234 501",
                neighborhood = "Salamanca", insurancePolicyRef = "AXA-RC-98472910 (Cobertura 500.000€)", postalCode = "28001"
            ),
            UserAccountEntity(
                id = "usr_pro_marcos", email = "marcos.pro@mail.example", passwordHash = hash, name = "Marcos Herrera",
                role = "PRO", businessName = "Fontanería Herrera", category = "plumbing",
                licenseOrCertificate = "Carnet Fontanero Oficial Nº 28/8391", phone = "+34 611 234 509",
                neighborhood = "Chamberí", insurancePolicyRef = "ALLIANZ-RC-392817 (Cobertura 300.000€)", postalCode = "28010"
            ),
            UserAccountEntity(
                id = "usr_cli_demo", email = DEMO_CLIENT_EMAIL, passwordHash = hash, name = "Lucía Fernández",
                role = "CLIENT", neighborhood = "Retiro", postalCode = "28009"
            )
        )
    }

    /**
     * Built with positional arguments in the entity's order; the ids match DEMO_PRO_IDS one for
     * one.
     */
    private fun demoProfessionals(): List<ProfessionalEntity> = listOf(
        ProfessionalEntity("pro_1", "Carlos Martínez", "Martínez Fontanería & Calefacción", "plumbing", "PREMIUM", 4.9, 127, 1.2, 38.0, 312, "+34 611 234 501", true,
            "Fontanero e instalador RITE con 15 años en calderas, fugas y baños.", "Salamanca", "28001", 40.4285, -3.6820,
            tagline = "Tu fontanero de confianza, también de urgencia", profileThemeId = "NAVY", scheduleText = "L-S 8:00-20:00 • Urgencias 24h",
            warrantyText = "6 meses de garantía en mano de obra", highlights = "Calderas|Fugas|Urgencias 24h"),
        ProfessionalEntity("pro_2", "Laura Gómez", "Electro Gómez Instalaciones", "electricity", "PREMIUM", 4.8, 94, 2.1, 40.0, 208, "+34 611 234 502", true,
            "Instaladora eléctrica autorizada REBT: cuadros, boletines y puntos de recarga.", "Chamberí", "28010", 40.4340, -3.7038,
            tagline = "Electricidad segura y certificada", profileThemeId = "EMERALD", highlights = "Boletines|Cuadros|Recarga VE"),
        ProfessionalEntity("pro_3", "Javier Ortega", "Reformas Ortega", "masonry", "BASIC", 4.6, 58, 3.4, 32.0, 145, "+34 611 234 503", false,
            "Albañil especialista en humedades, alicatados y pequeñas reformas.", "Retiro", "28009", 40.4110, -3.6780,
            availabilityStatus = "BUSY", profileThemeId = "SLATE", highlights = "Humedades|Alicatados"),
        ProfessionalEntity("pro_4", "Miguel Sánchez", "Cerrajería 24h Sánchez", "locksmith", "PREMIUM", 4.7, 76, 1.8, 45.0, 260, "+34 611 234 504", true,
            "Aperturas urgentes sin daños y cambio de bombines de seguridad.", "Sol", "28013", 40.4168, -3.7038,
            profileThemeId = "CRIMSON", highlights = "Aperturas|Bombines|24h"),
        ProfessionalEntity("pro_5", "Ana Torres", "Pinturas Torres", "painting", "BASIC", 4.5, 41, 4.0, 28.0, 98, "+34 611 234 505", false,
            "Pintura de pisos completos, alisado de paredes y lacados.", "Arganzuela", "28045", 40.4010, -3.6980,
            profileThemeId = "AMBER", highlights = "Alisado|Lacados"),
        ProfessionalEntity("pro_6", "David López", "Clima López Frío y Calor", "climate", "PREMIUM", 4.8, 88, 2.7, 42.0, 230, "+34 611 234 506", true,
            "Técnico frigorista: aire acondicionado y bombas de calor.", "Malasaña", "28004", 40.4260, -3.7040,
            profileThemeId = "ROYAL", highlights = "Aire acondicionado|Bomba de calor"),
        ProfessionalEntity("pro_7", "Elena Navarro", "Jardines Navarro", "gardening", "BASIC", 4.4, 23, 5.5, 25.0, 64, "+34 611 234 507", false,
            "Poda, riego automático y mantenimiento de jardines comunitarios.", "Tetuán", "28020", 40.4590, -3.6980,
            availabilityStatus = "OFFLINE", profileThemeId = "EMERALD", highlights = "Poda|Riego"),
        ProfessionalEntity("pro_8", "Pablo Romero", "Piscinas Romero", "pool_cleaning", "BASIC", 4.6, 35, 6.2, 30.0, 77, "+34 611 234 508", false,
            "Puesta a punto de piscinas, depuradoras y cloración salina.", "Chamartín", "28036", 40.4600, -3.6780,
            profileThemeId = "NAVY", highlights = "Depuradoras|Cloración salina")
    )

    /**
     * The second request is IN_PROGRESS with "demo_q_2" as its accepted quote; the rest are open
     * or have quotes waiting.
     */
    private fun demoRequests(now: Long): List<ServiceRequestEntity> = listOf(
        ServiceRequestEntity("req_1", "Lucía Fernández", "plumbing", "Fuga bajo el fregadero", "Gotea la llave de paso bajo el fregadero de la cocina.", "URGENT_24H", "Calle de Serrano 41, Madrid", "28001", 90.0, "QUOTES_RECEIVED", now - 2 * HOUR_MS, latitude = 40.4270, longitude = -3.6850),
        ServiceRequestEntity("req_2", "Roberto Díaz", "electricity", "Cuadro eléctrico que salta", "El diferencial salta al encender el horno.", "THIS_WEEK", "Calle de Alonso Cano 20, Madrid", "28010", 120.0, "IN_PROGRESS", now - DAY_MS, "demo_q_2", 40.4350, -3.7010),
        ServiceRequestEntity("req_3", "Marta Ruiz", "masonry", "Humedad en pared del baño", "Mancha de humedad que crece junto a la ducha.", "FLEXIBLE", "Calle de Menéndez Pelayo 15, Madrid", "28009", 250.0, "OPEN", now - 3 * DAY_MS, latitude = 40.4120, longitude = -3.6760),
        ServiceRequestEntity("req_4", "Sergio Gil", "locksmith", "Cambio de bombín", "Quiero un bombín antibumping en la puerta principal.", "THIS_WEEK", "Calle Mayor 10, Madrid", "28013", 110.0, "OPEN", now - 5 * HOUR_MS, latitude = 40.4160, longitude = -3.7060),
        ServiceRequestEntity("req_5", "Paula Vega", "painting", "Pintar salón de 25 m²", "Paredes y techo en blanco roto, alisando gotelé.", "FLEXIBLE", "Paseo de las Delicias 60, Madrid", "28045", 600.0, "OPEN", now - 4 * DAY_MS, latitude = 40.4000, longitude = -3.6950),
        ServiceRequestEntity("req_6", "Irene Campos", "climate", "Revisión de aire acondicionado", "El split no enfría; posible falta de gas.", "THIS_WEEK", "Calle de Fuencarral 80, Madrid", "28004", 95.0, "OPEN", now - DAY_MS, latitude = 40.4250, longitude = -3.7020),
        ServiceRequestEntity("req_7", "Nuria Castro", "gardening", "Poda de setos comunitarios", "Unos 40 metros de seto en la zona común.", "FLEXIBLE", "Calle de Bravo Murillo 300, Madrid", "28020", 180.0, "OPEN", now - 6 * DAY_MS, latitude = 40.4580, longitude = -3.6990),
        ServiceRequestEntity("req_8", "Jorge León", "pool_cleaning", "Puesta a punto de piscina", "Vaciado parcial, limpieza y arranque de depuradora.", "THIS_WEEK", "Calle de Príncipe de Vergara 250, Madrid", "28036", 220.0, "OPEN", now - 2 * DAY_MS, latitude = 40.4590, longitude = -3.6760)
    )

    // A quote waiting for the client and an accepted one whose payment is held in escrow.
    private fun demoQuotes(now: Long): List<QuoteEntity> = listOf(
        QuoteEntity("demo_q_1", "req_1", "pro_1", "Carlos Martínez", "PREMIUM", 45.0, 25.0, 70.0, 1, "Cambio de llave de paso y revisión del sifón.", now - HOUR_MS),
        QuoteEntity("demo_q_2", "req_2", "pro_2", "Laura Gómez", "PREMIUM", 80.0, 41.0, 121.0, 1, "Sustitución del diferencial y comprobación del circuito del horno.", now - 20 * HOUR_MS,
            status = "ACCEPTED", escrowStatus = ESCROW_HELD, escrowPaymentMethod = "CARD", escrowAmount = 121.0, escrowNetToPro = 121.0, escrowPaidAt = now - 18 * HOUR_MS)
    )

    /**
     * Conversation ids follow the "conv_" + pro id pattern that clearDemoExamples deletes.
     */
    private fun demoMessages(now: Long): List<DirectChatMessageEntity> = listOf(
        DirectChatMessageEntity("demo_msg_1", "conv_pro_1", "pro_1", "Carlos Martínez", "Lucía Fernández", "req_1", "Fuga bajo el fregadero", "CLIENT", "Hola, ¿podrías venir hoy por la tarde?", now - 50 * MINUTE_MS),
        DirectChatMessageEntity("demo_msg_2", "conv_pro_1", "pro_1", "Carlos Martínez", "Lucía Fernández", "req_1", "Fuga bajo el fregadero", "PRO", "Sí, puedo pasar a las 17:30. Te confirmo el PIN al llegar.", now - 45 * MINUTE_MS),
        DirectChatMessageEntity("demo_msg_3", "conv_pro_2", "pro_2", "Laura Gómez", "Roberto Díaz", "req_2", "Cuadro eléctrico que salta", "PRO", "Mañana a las 9:30 cambio el diferencial.", now - 19 * HOUR_MS)
    )

    /**
     * Reviews for four of the eight pilot pros; the catalogue ratings set above are not recomputed
     * from them.
     */
    private fun demoReviews(now: Long): List<ReviewEntity> = listOf(
        ReviewEntity("demo_rev_1", "pro_1", "María López", 5, "Vino en una hora y dejó la caldera perfecta.", "Reparación de caldera", now - 10 * DAY_MS),
        ReviewEntity("demo_rev_2", "pro_2", "Tomás Rey", 5, "Muy profesional, explicó todo el boletín.", "Boletín eléctrico", now - 12 * DAY_MS),
        ReviewEntity("demo_rev_3", "pro_4", "Elena Pardo", 4, "Abrió la puerta sin dañarla, algo caro.", "Apertura de puerta", now - 7 * DAY_MS),
        ReviewEntity("demo_rev_4", "pro_6", "Luis Soto", 5, "El aire enfría como el primer día.", "Carga de gas", now - 3 * DAY_MS)
    )

    /**
     * Holds the keys, the fixed accounts and statuses, the time units, the singleton and the
     * notification hook.
     */
    companion object {
        // The single preferences file behind both the demo switch and the chat choices.
        private const val PREFS_NAME = "soluhogar_repository_prefs"
        private const val KEY_DEMO_EXAMPLES = "demo_examples_enabled"
        private const val KEY_CHAT_PERSPECTIVE = "chat_sender_perspective"
        private const val KEY_CHAT_SENDER_LANGUAGE = "chat_sender_language"
        private const val KEY_CHAT_TARGET_LANGUAGE = "chat_target_language"
        private const val KEY_CHAT_AUTO_TRANSLATE = "chat_auto_translate_enabled"

        // The director account: the only ADMIN row kept, under the id the DAO spares.
        private const val DIRECTOR_EMAIL = "director@mail.example"
        // Used only when the director row is first inserted.
        private const val DIRECTOR_ACCOUNT_ID = "acc_admin_main"
        // Preset password of the director and the pilot accounts, stored only as its hash.
        private const val SEED_PASSWORD = "<DEMO_PASSWORD>"
        // Also the email whose favourites clearDemoExamples removes for the pilot pros.
        private const val DEMO_CLIENT_EMAIL = "cliente@demo.example"

        // The status every KYC submission starts in.
        private const val KYC_PENDING = "PENDING_REVIEW"
        // The escrow state that only depositEscrowForQuote sets and that releaseEscrowToPro
        // requires.
        private const val ESCROW_HELD = "HELD_IN_ESCROW"
        // Set both by the normal release and by a dispute decided for the pro.
        private const val ESCROW_RELEASED = "RELEASED_TO_PRO"
        // Used both for warrantyValidUntil and in the invoice's legal note.
        private const val WARRANTY_MONTHS = 6

        // The Long literal makes every derived unit a Long, so DAY_MS is 86,400,000 with no Int
        // overflow.
        private const val MINUTE_MS = 60L * 1000
        private const val HOUR_MS = 60 * MINUTE_MS
        private const val DAY_MS = 24 * HOUR_MS
        // Plans count a month as 30 days (PlanConfigEntity.computeDurationDays).
        private const val MONTH_MS = 30 * DAY_MS

        // Read without a lock on the fast path; the synchronized block in getInstance creates the
        // instance once.
        @Volatile
        private var instance: SoluhogarRepository? = null

        // Volatile so a hook set on one thread is seen by the coroutine that records next.
        @Volatile
        private var onNotificationRecorded: ((AppNotificationEntity) -> Unit)? = null

        // A second check inside the lock stops two threads from both creating an instance.
        fun getInstance(context: Context): SoluhogarRepository =
            instance ?: synchronized(this) { instance ?: SoluhogarRepository(context).also { instance = it } }

        /**
         * The hook runs for every notification any repository instance records, on the thread
         * that recorded it.
         */
        fun setOnNotificationRecorded(listener: (AppNotificationEntity) -> Unit) {
            // Replaces any earlier hook; there is one hook for the whole process.
            onNotificationRecorded = listener
        }

        // Rounds half up to cents: 66.1157 × 100 rounds to 6612, giving 66.12.
        private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

        // Day, month and year in Spanish order, such as 05/03/2025.
        private fun displayDate(millis: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")).format(Date(millis))

        private fun displayDateTime(millis: Long): String =
            SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale("es", "ES")).format(Date(millis))

        // Two lowercase hex digits per byte give a 64-character string.
        private fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        // Takes a Firestore time in milliseconds, or the fallback when it is null.
        private fun Timestamp?.millisOr(fallback: Long): Long = this?.toDate()?.time ?: fallback
    }
}
