/*
 * Connects the app to Firestore and Firebase Auth. It turns live document and collection snapshots
 * into app models, reads the two platform-control documents once within a time limit, and writes
 * the admin broadcast. Each observe method checks availability and sign-in state once, when it is
 * called, and returns an empty flow if a check fails, so a running collector is never re-checked.
 * Missing fields never throw, because every read falls back to a fixed default. The live and
 * one-shot paths share the same broadcast and maintenance parsers, so both produce identical
 * values.
 */
package com.example.data.remote

import android.content.Context
import com.example.R
import com.example.data.local.BackupSnapshotEntity
import com.example.data.local.PlanConfigEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.SecurityAuditLogEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.model.QuoteTemplate
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Declares one email address constant, private to this file.
private const val DIRECTOR_EMAIL_CONST = "director@mail.example"
private const val APP_UPDATES_COLLECTION = "app_updates"
private const val MAINTENANCE_LOCK_DOC_ID = "maintenance_lock"

private const val USERS_COLLECTION = "users"

/**
 * Both dependencies are nullable. A null db makes every method report unavailability as an empty
 * flow, a null pair or a failed Result instead of throwing. A null auth makes every sign-in and
 * director check fail.
 */
class FirestorePlatformSync private constructor(
    private val db: FirebaseFirestore?,
    private val auth: FirebaseAuth?
) {
    /**
     * Builds both clients from a Context through createFirestore and createAuth, passing their
     * results straight into the nullable primary parameters.
     */
    constructor(context: Context) : this(
        createFirestore(context),
        createAuth(context)
    )

    /**
     * Produces a document id by replacing each character outside letters, digits, underscore and
     * hyphen with an underscore, then cutting the result to 120 characters; for example "a b/c"
     * becomes "a_b_c".
     */
    private fun sanitizeDocId(raw: String, fallbackPrefix: String): String {
        val cleaned = raw.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        // Each input character maps to exactly one output character, so cleaned is blank only when
        // raw was empty. In that case the id becomes the prefix plus "_" and the current epoch
        // millis.
        return cleaned.ifBlank { "${fallbackPrefix}_${System.currentTimeMillis()}" }
    }

    /**
     * Treats an empty uid the same as having no signed-in user.
     */
    private fun currentSignedInUid(): String? {
        val u = auth?.currentUser?.uid
        return if (u.isNullOrBlank()) null else u
    }

    /**
     * Director access requires both the fixed director address, compared case-insensitively, and a
     * verified email. An unverified account using that address is refused.
     */
    private fun isVerifiedDirectorFirebaseUser(): Boolean {
        val u = auth?.currentUser
        return u != null &&
            u.email.equals("director@mail.example", ignoreCase = true) &&
            u.isEmailVerified
    }

    /**
     * Streams the user's favorites subcollection and rebuilds the whole list on every snapshot. A
     * blank uid or a signed-out session gives a flow that completes without emitting.
     */
    fun observeFavorites(uid: String): Flow<List<CloudFavorite>> {
        val firestore = db
        if (firestore == null || uid.isBlank()) return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("users").document(uid).collection("favorites")
            .snapshots().let(::FavoritesMapFlow)
    }

    /**
     * Streams the single current_pro document. If it does not exist, the emission is null.
     */
    fun observeProSettings(uid: String): Flow<CloudProSettings?> {
        val firestore = db
        if (firestore == null || uid.isBlank()) return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("users").document(uid).collection("pro_settings").document("current_pro")
            .snapshots().let(::ProSettingsMapFlow)
    }

    fun observePublicPlanConfigs(): Flow<List<CloudPlanConfig>> {
        val firestore = db
        if (firestore == null) return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        // The query filter means every returned document has visibility PUBLIC.
        return firestore.collection("plan_configs")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots().let(::PlanConfigsMapFlow)
    }

    /**
     * Streams backups to the verified director only. Each snapshot is re-sorted newest first by
     * createdAt, and backups missing that field sort last.
     */
    fun observeAdminBackups(): Flow<List<CloudBackupSnapshot>> {
        val firestore = db ?: return emptyFlow()
        if (!isVerifiedDirectorFirebaseUser()) return emptyFlow()
        return firestore.collection("admin_backups")
            .snapshots().let(::ObserveAdminBackupsFlow)
            .map { backups -> backups.sortedByDescending { it.createdAt } }
    }

    /**
     * Follows the same director-only pattern for audit logs, sorted newest first.
     */
    fun observeAdminSecurityLogs(): Flow<List<CloudSecurityAuditLog>> {
        val firestore = db ?: return emptyFlow()
        if (!isVerifiedDirectorFirebaseUser()) return emptyFlow()
        return firestore.collection("admin_security_logs")
            .snapshots().let(::ObserveAdminSecurityLogsFlow)
            .map { logs -> logs.sortedByDescending { it.createdAt } }
    }

    /**
     * Unlike the user and admin streams, this one requires no signed-in user. A missing document
     * emits null.
     */
    fun observeAdminBroadcast(): Flow<AdminBroadcastMessage?> {
        val firestore = db ?: return emptyFlow()
        return ObserveAdminBroadcastFlow(firestore.collection("app_updates").document("admin_broadcast").snapshots(), this)
    }

    /**
     * A missing maintenance document emits null.
     */
    fun observeMaintenanceLock(): Flow<AppMaintenanceLockState?> {
        val firestore = db ?: return emptyFlow()
        return MaintenanceLockMapFlow(firestore.collection("app_updates").document("maintenance_lock").snapshots(), this)
    }

    /**
     * A broadcast counts as active only when isActive is true and the trimmed message is
     * non-blank. Otherwise it comes back inactive even if the document stores isActive true.
     */
    internal fun parseBroadcastSnap(snap: com.google.firebase.firestore.DocumentSnapshot): AdminBroadcastMessage {
        val fallbackTitle = "Aviso de Dirección SOLUHOGAR"
        val isActive = snap.getBoolean("isActive") ?: false
        val msg = snap.getString("message")?.trim().orEmpty()
        return if (isActive && msg.isNotBlank()) {
            // A missing or blank broadcastId becomes "cloud_" plus sentAtMillis, so 1700 gives
            // "cloud_1700", or "cloud_0" when that field is also missing. Blank title and category
            // fall back to fixed values.
            AdminBroadcastMessage(
                id = snap.getString("broadcastId")?.takeIf { it.isNotBlank() } ?: "cloud_${snap.getLong("sentAtMillis") ?: 0L}",
                title = snap.getString("title")?.takeIf { it.isNotBlank() } ?: fallbackTitle,
                message = msg,
                category = snap.getString("category")?.takeIf { it.isNotBlank() } ?: "AVISO",
                sentBy = snap.getString("sentBy") ?: "",
                sentAtMillis = snap.getLong("sentAtMillis") ?: 0L,
                isActive = true
            )
        } else {
            // Keeps raw values without replacing blanks, except that an absent category still
            // defaults to AVISO.
            AdminBroadcastMessage(
                id = snap.getString("broadcastId") ?: "",
                title = snap.getString("title") ?: "",
                message = msg,
                category = snap.getString("category") ?: "AVISO",
                sentBy = snap.getString("sentBy") ?: "",
                sentAtMillis = snap.getLong("sentAtMillis") ?: 0L,
                isActive = false
            )
        }
    }

    /**
     * Only isLocked decides locking. Blank title or message is replaced with fixed fallback text,
     * so a lock with empty text still shows something.
     */
    internal fun parseMaintenanceSnap(snap: com.google.firebase.firestore.DocumentSnapshot): AppMaintenanceLockState {
        return AppMaintenanceLockState(
            isLocked = snap.getBoolean("isLocked") ?: false,
            title = snap.getString("title")?.takeIf { it.isNotBlank() } ?: "Mantenimiento Programado",
            message = snap.getString("message")?.takeIf { it.isNotBlank() }
                ?: "La aplicación se encuentra temporalmente en mantenimiento para aplicar mejoras y correcciones.",
            estimatedReturnText = snap.getString("estimatedReturnText") ?: "",
            updatedBy = snap.getString("updatedBy") ?: "",
            updatedAtMillis = snap.getLong("updatedAtMillis") ?: 0L
        )
    }

    /** Lectura única con timeout máximo de 4s. */
    suspend fun fetchPlatformControlsOnce(): Pair<AdminBroadcastMessage?, AppMaintenanceLockState?> =
        withContext(Dispatchers.IO) {
            // A null db returns null for both, the same result as a failure or a timeout.
            val firestore = db ?: return@withContext null to null
            // Both reads share one 4000 ms budget. When it runs out, withTimeoutOrNull yields
            // null, which the elvis below maps to a null pair.
            withTimeoutOrNull(4000L) { FetchPlatformControlsOnceBlock(firestore, this@FirestorePlatformSync)(this) } ?: (null to null)
        }

    /**
     * Normalizes the input and writes it as the broadcast document. Only the verified director may
     * write, and every outcome except cancellation comes back as a Result.
     */
    suspend fun publishAdminBroadcast(broadcast: AdminBroadcastMessage): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        // Used only when reporting an error.
        val path = "app_updates/admin_broadcast"
        return try {
            // The title is trimmed, replaced by a fixed title if blank, and cut to 140 characters.
            // The message is trimmed and cut to 1500 characters and may end up empty, which
            // parseBroadcastSnap then reads as inactive.
            val title = broadcast.title.trim().ifBlank { "Comunicado Oficial SOLUHOGAR" }.take(140)
            val message = broadcast.message.trim().take(1500)
            // Unknown categories collapse to AVISO; for example "urgente" becomes URGENTE and
            // "info" becomes AVISO.
            val category = broadcast.category.uppercase().let {
                if (it in setOf("AVISO", "MANTENIMIENTO", "CORRECCION", "MENCION", "URGENTE")) it else "AVISO"
            }
            // A negative sentAtMillis is stored as 0, and updatedAt comes from the server clock
            // rather than the device.
            val payload = mapOf(
                "broadcastId" to sanitizeDocId(broadcast.id, "msg"),
                "title" to title,
                "message" to message,
                "category" to category,
                "sentBy" to broadcast.sentBy.trim().ifBlank { "director@mail.example" }.take(150),
                "sentAtMillis" to broadcast.sentAtMillis.coerceAtLeast(0L),
                "isActive" to broadcast.isActive,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set without merge replaces the whole document, so any stored field missing from
            // payload is removed.
            firestore.collection("app_updates").document("admin_broadcast").set(payload).await()
            Result.success(Unit)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown before the generic catch so that cancelling the caller's scope is never
            // turned into a failed Result.
            throw e
        } catch (e: Exception) {
            // Other errors are passed to handleFirestoreError with the write path and then
            // returned as a failure.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /*
     * Each method checks in the same order: first the Firestore handle, then the caller's identity,
     * then it builds the document path, which is used both for the operation and for error reporting.
     * Problems come back as Result.failure instead of being thrown, except cancellation.
     */
    // Estado: PUBLICAR CANDADO DE MANTENIMIENTO

    suspend fun publishMaintenanceLock(lockState: AppMaintenanceLockState): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // The permission check runs before any path or payload is built, so a caller who fails it
        // never reaches Firestore.
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val path = "$APP_UPDATES_COLLECTION/$MAINTENANCE_LOCK_DOC_ID"

        return try {
            // Each text field is trimmed, a blank value gets a default, and the result is cut to a
            // maximum length. For example, a 200-character title is stored as its first 140
            // characters, and a negative updatedAtMillis is stored as 0. The client millis and the
            // server timestamp are both written.
            val payload = mapOf(
                "isLocked" to lockState.isLocked,
                "title" to lockState.title.trim().ifBlank { "Mantenimiento Programado" }.take(140),
                "message" to lockState.message.trim().ifBlank {
                    "La aplicación se encuentra temporalmente en mantenimiento para aplicar mejoras y correcciones."
                }.take(1500),
                "estimatedReturnText" to lockState.estimatedReturnText.trim().take(120),
                "updatedBy" to lockState.updatedBy.trim().ifBlank { "director@app.example" }.take(150),
                "updatedAtMillis" to lockState.updatedAtMillis.coerceAtLeast(0L),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set is called without merge options, so it replaces the whole lock document and
            // drops any stored field that is not in this payload.
            firestore.collection(APP_UPDATES_COLLECTION).document(MAINTENANCE_LOCK_DOC_ID).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // This is rethrown before the generic catch so that coroutine cancellation propagates
            // instead of turning into a failed Result.
            throw e
        } catch (e: Exception) {
            // The error is passed to the handler with its path before the same exception is
            // returned as the failure.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // Estado: FAVORITOS DE USUARIO POR UID (escribe users/{uid}/favorites/{proId})
    suspend fun setFavorite(proId: String, clientEmail: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // The favorite lives under the signed-in uid, so without a session there is no path to
        // write to.
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // The same sanitized id names the document and fills its proId field, so the two always
        // match.
        val safeProId = sanitizeDocId(proId, "pro")
        val path = "$USERS_COLLECTION/$uid/favorites/$safeProId"

        return try {
            // addedAtMillis comes from the device clock, while createdAt and updatedAt are server
            // timestamps. All three are rewritten on every call, so adding an existing favorite
            // again resets createdAt.
            val payload = mapOf(
                "userId" to uid,
                "proId" to safeProId,
                "clientEmail" to clientEmail.trim().ifBlank { "cliente@app.example" }.take(150),
                "addedAtMillis" to System.currentTimeMillis(),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            firestore.collection(USERS_COLLECTION).document(uid).collection("favorites").document(safeProId).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // Borra users/{uid}/favorites/{proId}
    suspend fun removeFavorite(proId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeProId = sanitizeDocId(proId, "pro")
        val path = "$USERS_COLLECTION/$uid/favorites/$safeProId"

        return try {
            // The path is built exactly as in setFavorite, so this deletes the document that
            // setFavorite wrote for the same proId.
            firestore.collection(USERS_COLLECTION).document(uid).collection("favorites").document(safeProId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This is tagged DELETE so the handler can tell it apart from the WRITE failures
            // above.
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes the professional's settings to users/{uid}/pro_settings/current_pro.
     * An existing document is updated (KYC fields only by a verified director);
     * otherwise the full document is created.
     */
    suspend fun syncProSettings(
        settings: ProSettingsEntity,
        targetUid: String? = null
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = targetUid?.takeIf { it.isNotBlank() } ?: currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val path = "users/$uid/pro_settings/current_pro"

        return try {
            val ref = firestore.collection("users").document(uid)
                .collection("pro_settings").document("current_pro")

            val safeAvail = settings.availabilityStatus.uppercase().let { if (it in setOf("AVAILABLE", "BUSY", "OFFLINE")) it else "AVAILABLE" }
            val safeKyc = settings.kycStatus.uppercase().let { if (it in setOf("PENDING_REVIEW", "APPROVED", "REJECTED")) it else "PENDING_REVIEW" }
            val safeTaxType = if (settings.fiscalTaxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA"
            val safeTaxRate = settings.fiscalTaxRate.coerceIn(0.0, 0.5)

            val snap = ref.get().await()
            if (snap.exists()) {
                val updates = mutableMapOf<String, Any>(
                    "proName" to settings.proName.trim().ifBlank { "Profesional Verificado" }.take(120),
                    "businessName" to settings.businessName.trim().ifBlank { "Servicios del Hogar" }.take(140),
                    "specialty" to settings.specialty.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60),
                    "subscriptionTier" to settings.subscriptionTier.trim().ifBlank { "BASIC" }.take(60),
                    "monthlyFee" to settings.monthlyFee.coerceIn(0.0, 10000.0),
                    "renewalDateText" to settings.renewalDateText.trim().take(60),
                    "autoRenewEnabled" to settings.isAutoRenewEnabled,
                    "availabilityStatus" to safeAvail,
                    "trialActive" to settings.isTrialActive,
                    "trialTier" to settings.trialTier.trim().take(60),
                    "trialEndsAtMillis" to settings.trialEndsAt.coerceAtLeast(0L),
                    "trialDaysRemaining" to settings.trialDaysRemaining.coerceIn(0, 3650),
                    "subscriptionPaidUntilMillis" to settings.subscriptionPaidUntil.coerceAtLeast(0L),
                    "paymentOverdue" to settings.isPaymentOverdue,
                    "lastPaymentDateMillis" to settings.lastPaymentDate.coerceAtLeast(0L),
                    "calloutFee" to settings.calloutFee.coerceIn(0.0, 5000.0),
                    "calloutFeeDeductible" to settings.calloutFeeDeductible,
                    "fiscalTaxType" to safeTaxType,
                    "fiscalTaxRate" to safeTaxRate,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (isVerifiedDirectorFirebaseUser()) {
                    updates["kycStatus"] = safeKyc
                    updates["kycReviewNotes"] = settings.kycReviewNotes.trim().take(500)
                }
                ref.update(updates).await()
            } else {
                val kycByDirector = isVerifiedDirectorFirebaseUser()
                val data = mapOf(
                    "userId" to uid,
                    "proName" to settings.proName.trim().ifBlank { "Profesional Verificado" }.take(120),
                    "businessName" to settings.businessName.trim().ifBlank { "Servicios del Hogar" }.take(140),
                    "specialty" to settings.specialty.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60),
                    "subscriptionTier" to settings.subscriptionTier.trim().ifBlank { "BASIC" }.take(60),
                    "monthlyFee" to settings.monthlyFee.coerceIn(0.0, 10000.0),
                    "renewalDateText" to settings.renewalDateText.trim().take(60),
                    "autoRenewEnabled" to settings.isAutoRenewEnabled,
                    "availabilityStatus" to safeAvail,
                    "trialActive" to settings.isTrialActive,
                    "trialTier" to settings.trialTier.trim().take(60),
                    "trialEndsAtMillis" to settings.trialEndsAt.coerceAtLeast(0L),
                    "trialDaysRemaining" to settings.trialDaysRemaining.coerceIn(0, 3650),
                    "subscriptionPaidUntilMillis" to settings.subscriptionPaidUntil.coerceAtLeast(0L),
                    "paymentOverdue" to settings.isPaymentOverdue,
                    "lastPaymentDateMillis" to settings.lastPaymentDate.coerceAtLeast(0L),
                    "kycStatus" to if (kycByDirector) safeKyc else "PENDING_REVIEW",
                    "kycReviewNotes" to if (kycByDirector) settings.kycReviewNotes.trim().take(500) else "",
                    "calloutFee" to settings.calloutFee.coerceIn(0.0, 5000.0),
                    "calloutFeeDeductible" to settings.calloutFeeDeductible,
                    "fiscalTaxType" to safeTaxType,
                    "fiscalTaxRate" to safeTaxRate,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                ref.set(data).await()
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /*
     * Saves and deletes plan configuration documents in the Firestore plan_configs collection. Both
     * operations follow the same order: confirm Firestore is available, require a verified director
     * user, turn the tier id into a document id with sanitizeDocId, then run the call. Results come
     * back as Result values. Saving reads the document first to choose between updating it and
     * creating it with a createdAt timestamp.
     */
    /**
     * SINCRONIZA CONFIGURACIÓN DE PLAN EN FIRESTORE
     * Con visibilidad pública; crea el documento si no existe.
     */
    suspend fun syncPlanConfig(config: PlanConfigEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        // The sanitized id feeds both the document reference and the path given to
        // handleFirestoreError, so error reports name the document actually written.
        val safeTierId = sanitizeDocId(config.tierId, "PLAN")
        val path = "plan_configs/${safeTierId}"
        return try {
            // Unidades no reconocidas se sustituyen por MESES
            val allowedUnits = setOf("DIAS", "MESES", "ANOS")
            // For example, "dias" uppercases to "DIAS" and is kept, while "weeks" becomes "MESES".
            val safeUnit = config.durationUnit.uppercase().let { if (it in allowedUnits) it else "MESES" }
            // Value 0 becomes 1 and 5000 becomes 3650; durationDays is clamped on its own to
            // 1..36500, so the two are never checked against each other.
            val safeDurationVal = config.durationValue.coerceIn(1, 3650)
            val safeDurationDays = config.durationDays.coerceIn(1, 36500)
            val docRef = firestore.collection("plan_configs").document(safeTierId)
            val snap = docRef.get().await()
            // The title is trimmed, replaced by a default when blank, padded to at least two
            // characters and cut at 120, so "A" is stored as "A ".
            val updateData = mutableMapOf<String, Any>(
                "tierId" to safeTierId,
                "title" to config.title.trim().ifBlank { "Profesional Verificado" }.padEnd(2, ' ').take(120),
                "priceMonthly" to config.priceMonthly.coerceIn(0.0, 10000.0),
                "commissionPercentage" to config.commissionPercentage.coerceIn(0.0, 100.0),
                "commissionDescription" to config.commissionDescription.trim().take(300),
                "allowDirectChat" to config.allowDirectChat,
                "allowTemplates" to config.allowTemplates,
                "allowCalendar" to config.allowCalendar,
                "allowRadarGps" to config.allowRadarGps,
                "allowInvoicing" to config.allowInvoicing,
                "allowSoluIA" to config.allowSoluIA,
                "allowUrgent24h" to config.allowUrgent24h,
                "allowPriorityBadge" to config.allowPriorityBadge,
                "durationValue" to safeDurationVal,
                "durationUnit" to safeUnit,
                "durationDays" to safeDurationDays,
                "freeTrialDays" to config.freeTrialDays.coerceIn(0, 3650),
                "active" to config.isActive,
                "custom" to config.isCustom,
                "visibility" to "PUBLIC",
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // update changes only the listed fields, so an existing createdAt stays as it is; set
            // writes the whole map for a new document, with createdAt added once.
            if (snap.exists()) docRef.update(updateData).await() else {
                updateData["createdAt"] = FieldValue.serverTimestamp()
                docRef.set(updateData).await()
            }
            Result.success(Unit)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
        catch (e: Exception) {
            // Cancellation is rethrown just above, so only real Firestore errors reach this
            // handler and become Result.failure.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * ELIMINA DOCUMENTO DE CONFIGURACIÓN DE PLAN DE FIRESTORE
     */
    suspend fun deletePlanConfig(tierId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeTierId = sanitizeDocId(tierId, "PLAN")
        val path = "plan_configs/${safeTierId}"
        return try {
            // A Firestore delete also succeeds when the document does not exist, so a missing plan
            // still returns success.
            firestore.collection("plan_configs").document(safeTierId).delete().await()
            Result.success(Unit)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
        catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /*
     * Writes admin backup snapshots and security audit logs to Firestore and deletes backup snapshots.
     * Each suspend method first checks that Firestore was obtained and that a verified director is
     * signed in, and only then touches the network. Input fields are trimmed, bounded and defaulted
     * before being stored. Every outcome comes back as a Result rather than a thrown exception; only
     * coroutine cancellation escapes.
     */
    suspend fun syncBackupSnapshot(snapshot: BackupSnapshotEntity): Result<Unit> {
        // Failing guards return early, so no Firestore call is made without a database instance
        // and a verified user.
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
        if (uid == null || !isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        // The same safe id names the written document and builds the path passed to error
        // handling, so error reports point at the document actually touched.
        val safeId = sanitizeDocId(snapshot.id, "BCK")
        val path = "admin_backups/$safeId"
        return try {
            // Numbers are clamped into ranges, so a totalRecords of -5 is stored as 0. A checksum
            // "ab" is padded to "ab00", and one longer than 128 characters is cut. rawDataJson is
            // cut to 4000 characters but not trimmed.
            val payload = mapOf(
                "userId" to uid,
                "createdAtDisplay" to snapshot.createdAt.trim().ifBlank { "Hoy" }.take(80),
                "totalRecords" to snapshot.totalRecords.coerceIn(0, 100_000_000),
                "sizeKb" to snapshot.sizeKb.coerceIn(0.0, 1e7),
                "checksum" to snapshot.checksum.trim().padEnd(4, '0').take(128),
                "status" to snapshot.status.trim().ifBlank { "ENCRIPTADO_AES256" }.take(60),
                "description" to snapshot.description.trim().take(500),
                "rawDataJson" to snapshot.rawDataJson.take(4000),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set without merge replaces the whole document, so createdAt gets a fresh server
            // timestamp on every re-sync of the same id.
            firestore.collection("admin_backups").document(safeId).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported with its operation and path, and then the original exception
            // is returned to the caller.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteBackupSnapshot(id: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // Deletion needs no uid because nothing is written with it, so only the verification check
        // gates it.
        if (!isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeId = sanitizeDocId(id, "BCK")
        val path = "admin_backups/$safeId"
        return try {
            firestore.collection("admin_backups").document(safeId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun syncSecurityAuditLog(log: SecurityAuditLogEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
        if (uid == null || !isVerifiedDirectorFirebaseUser()) {
            return Result.failure(IllegalStateException("Solo administrador verificado"))
        }
        val safeId = sanitizeDocId(log.id, "SEC")
        val path = "admin_security_logs/$safeId"
        // Uppercasing with Locale.ROOT gives the same result on every device locale. For example,
        // "info" always becomes "INFO", which then matches the allowed set.
        return try {
            // Unknown severities fall back to INFO.
            val safeSeverity = log.severity.uppercase(Locale.ROOT)
                .takeIf { it in setOf("INFO", "WARNING", "SECURITY_ALERT") } ?: "INFO"
            // Blank text fields get fixed defaults instead of empty strings. details is only
            // trimmed and cut to 1500 characters, so it may be stored empty.
            val payload = mapOf(
                "userId" to uid,
                "timestampDisplay" to log.timestamp.trim().ifBlank { "Hoy" }.take(80),
                "actionType" to log.actionType.trim().ifBlank { "AUDIT" }.take(80),
                "actor" to log.actor.trim().ifBlank { "director@mail.example" }.take(150),
                "ipAddress" to log.ipAddress.trim().ifBlank { "127.0.0.1" }.take(80),
                "details" to log.details.trim().take(1500),
                "severity" to safeSeverity,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            firestore.collection("admin_security_logs").document(safeId).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This is reported as CREATE even when an existing log document is being overwritten.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /*
     * Pushes forum post changes to the Firestore forum_posts collection: an upvote and a deletion.
     * Both methods fail fast when Firestore is absent or no user is signed in. They turn the post id
     * into a safe document id and await the task. Cancellation is rethrown, and other errors go
     * through handleFirestoreError before being returned as a failed Result.
     */
    suspend fun syncForumUpvote(postId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (currentSignedInUid() == null) {
            return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        }
        val safeId = sanitizeDocId(postId, "post")
        // path only labels the document in error reports; the reference itself is built from the
        // collection name and safeId.
        val path = "forum_posts/$safeId"
        return try {
            val docRef = firestore.collection("forum_posts").document(safeId)
            val snap = docRef.get().await()
            // A missing post counts as success with nothing written, so upvoting a post that is
            // not in the cloud does nothing.
            if (!snap.exists()) return Result.success(Unit)
            // FieldValue.increment adds 1 on the server, so upvotes sent at the same time from
            // several clients all count instead of overwriting each other. updatedAt takes the
            // server clock, not the device's.
            docRef.update(
                mapOf(
                    "upvotes" to FieldValue.increment(1L),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteCloudForumPost(postId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (currentSignedInUid() == null) {
            return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        }
        val safeId = sanitizeDocId(postId, "post")
        val path = "forum_posts/$safeId"
        return try {
            // Unlike the upvote, no read comes before the delete, so any failure comes from the
            // delete call itself.
            firestore.collection("forum_posts").document(safeId).delete().await()
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /*
     * Pushes a request's new status to two Firestore documents that share one sanitized id: the
     * signed-in user's own request and the marketplace entry. Each is read first and updated only if
     * it exists and is not already COMPLETED. The marketplace entry must also belong to the current
     * user. Failures come back as a Result, not thrown.
     */
    suspend fun syncRequestAndMarketplaceStatus(requestId: String, newStatus: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(requestId, "req")
        // Unknown statuses fall back to OPEN.
        val status = newStatus.uppercase(Locale.ROOT).takeIf {
            it in setOf("OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED")
        } ?: "OPEN"

        return try {
            val userReqRef = firestore.collection("users").document(uid).collection("requests").document(safeId)
            val userReqSnap = userReqRef.get().await()
            // A missing document is skipped silently, and COMPLETED is final, so a late call
            // cannot reopen it.
            if (userReqSnap.exists() && userReqSnap.getString("status") != "COMPLETED") {
                userReqRef.update(
                    mapOf(
                        "status" to status,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                ).await()
            }

            val marketRef = firestore.collection("marketplace_requests").document(safeId)
            val marketSnap = marketRef.get().await()
            // Entries owned by another userId are left untouched and still count as success.
            if (marketSnap.exists() && marketSnap.getString("userId") == uid) {
                if (marketSnap.getString("status") != "COMPLETED") {
                    marketRef.update(
                        mapOf(
                            "status" to status,
                            "updatedAt" to FieldValue.serverTimestamp(),
                        ),
                    ).await()
                }
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, "users/$uid/requests/$safeId")
            Result.failure(e)
        }
    }

    /*
     * Mirrors a quote's acceptance into Firestore and streams a user's cloud quote templates. Both
     * methods share one Firestore handle resolved at construction. The update reads the quote, checks
     * it, and only then writes. When Firestore is unavailable, the update returns a failure and the
     * observer returns an empty flow.
     */
    /** Refleja ACCEPTED en Firestore si el presupuesto sigue PENDING y pertenece al usuario actual. */
    suspend fun syncQuoteAccepted(quoteId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(
            IllegalStateException("Sesión Firebase no autenticada")
        )
        val safeId = sanitizeDocId(quoteId, "quote")
        val path = "quotes/$safeId"
        return try {
            val ref = firestore.collection("quotes").document(safeId)
            val snap = ref.get().await()
            // A missing document, a status other than PENDING or another client's quote all return
            // success without writing, so callers cannot tell a skipped write from an applied one.
            if (!snap.exists()) return Result.success(Unit)
            if (snap.getString("status") != "PENDING") return Result.success(Unit)
            if (snap.getString("clientUid") != uid) return Result.success(Unit)
            ref.update(
                mapOf(
                    "status" to "ACCEPTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failure Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /** Plantillas de presupuesto en la nube (`users/{uid}/quote_templates`). */
    fun observeUserQuoteTemplates(uid: String): Flow<List<CloudQuoteTemplate>> {
        val firestore = db ?: return emptyFlow()
        if (uid.isBlank()) return emptyFlow()
        // Every snapshot re-emits the whole list.
        return UserQuoteTemplatesFlow(firestore.collection("users").document(uid).collection("quote_templates").snapshots())
    }

    /*
     * Writes and deletes a signed-in user's quote templates in Firestore under
     * users/{uid}/quote_templates/{docId}. Each suspend call first needs a non-null database handle
     * and a current uid; if either is missing it returns a failure Result without any network call.
     * Syncing clamps and trims every field, then reads the document once to choose between a partial
     * update and a full create. Errors other than cancellation go to handleFirestoreError and come
     * back as failures. The companion builds the database and auth instances, initializing the
     * Firebase app first when none exists.
     */
    suspend fun syncQuoteTemplate(template: QuoteTemplate): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(template.id, "tpl")
        val path = "users/$uid/quote_templates/$docId"
        return try {
            val ref = firestore.collection("users").document(uid)
                .collection("quote_templates").document(docId)
            // This read lets the create branch add userId and createdAt only when the document is
            // new, so later syncs keep the first creation time.
            val snap = ref.get().await()
            val safeTitle = template.title.trim().ifBlank { "Plantilla profesional" }.take(140)
            val safePaymentTerms = template.paymentTerms.trim().ifBlank { "Escrow EXAMPLEPAY al finalizar" }.take(140)
            // Values are bounded before upload. For example, laborCost 600000 is stored as 500000,
            // estimatedDays 0 as 1, and taxRate 0.21 is kept. Any taxType other than IGIC
            // (case-insensitive) becomes IVA. Blank titles and payment terms get default text, and
            // all texts are cut to fixed lengths.
            val payload = mutableMapOf<String, Any?>(
                "title" to safeTitle,
                "category" to template.category.name,
                "laborCost" to template.laborCost.coerceIn(0.0, 500_000.0),
                "materialsCost" to template.materialsCost.coerceIn(0.0, 500_000.0),
                "estimatedDays" to template.estimatedDays.coerceIn(1, 365),
                "warrantyMonths" to template.warrantyMonths.coerceIn(0, 120),
                "description" to template.description.trim().take(1_500),
                "materialsDetail" to template.materialsDetail.trim().take(1_000),
                "calloutFee" to template.calloutFee.coerceIn(0.0, 5_000.0),
                "calloutDeductible" to template.calloutDeductible,
                "taxType" to if (template.taxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA",
                "taxRate" to template.taxRate.coerceIn(0.0, 0.5),
                "paymentTerms" to safePaymentTerms,
                "validityDays" to template.validityDays.coerceIn(1, 365),
                "includeEmergencySurcharge" to template.includeEmergencySurcharge,
                "technicalNotes" to template.technicalNotes.trim().take(1_000),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (snap.exists()) {
                // update writes only the keys in payload, so the stored userId and createdAt stay
                // unchanged.
                ref.update(payload).await()
            } else {
                payload["userId"] = uid
                payload["createdAt"] = FieldValue.serverTimestamp()
                ref.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteCloudQuoteTemplate(templateId: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid()
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(templateId, "tpl")
        val path = "users/$uid/quote_templates/$docId"
        return try {
            // No prior read is done; the id passes through the same sanitizeDocId call with "tpl"
            // as in sync.
            firestore.collection("users").document(uid)
                .collection("quote_templates").document(docId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * Every account's marketplace requests, live, as local request rows, so the request lists show
     * other users' requests beside the local ones. It needs no sign-in when built, because the view
     * model reads it once at construction. It emits an empty list first when Firestore is missing
     * or the listener fails, so a combine over it still emits.
     */
    val liveRequests: Flow<List<ServiceRequestEntity>> =
        db?.collection("marketplace_requests")?.snapshots()?.let(::MarketplaceRequestsFlow)
            ?.map { requests -> requests.map { it.toServiceRequestEntity() } }
            ?.catch { emit(emptyList()) }
            ?: flowOf(emptyList())

    // The marketplace copy keeps only the public zone, so it stands in for the address.
    private fun CloudMarketplaceRequest.toServiceRequestEntity() = ServiceRequestEntity(
        id = id,
        clientName = clientDisplayName,
        category = category,
        title = title,
        description = description,
        urgency = urgency,
        address = cityZone,
        postalCode = postalCode,
        budgetEstimate = budgetEstimate,
        status = status,
        createdAt = createdAt?.toDate()?.time ?: System.currentTimeMillis(),
        latitude = latitude,
        longitude = longitude,
    )

    companion object {
        /**
         * Any exception during app setup or lookup yields null instead of propagating. The
         * database id comes from a string resource, so a named database is selected rather than
         * the default.
         */
        private fun createFirestore(context: Context): FirebaseFirestore? = runCatching {
            val appCtx = context.applicationContext
            if (FirebaseApp.getApps(appCtx).isEmpty()) {
                FirebaseApp.initializeApp(appCtx)
            }
            val dbId = appCtx.getString(R.string.firestore_database_id)
            FirebaseFirestore.getInstance(dbId)
        }.getOrNull()

        /**
         * Uses the same app-initialization guard as createFirestore, and any failure yields null.
         */
        private fun createAuth(context: Context): FirebaseAuth? = runCatching {
            val appCtx = context.applicationContext
            if (FirebaseApp.getApps(appCtx).isEmpty()) {
                FirebaseApp.initializeApp(appCtx)
            }
            FirebaseAuth.getInstance()
        }.getOrNull()
    }
}
