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
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Both dependencies are nullable. A null db makes every method report unavailability as an empty
 * flow, a null pair or a failed Result instead of throwing. A null auth makes every sign-in and
 * director check fail.
 */
class FirestorePlatformSync(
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
        // Documents without ownerUid take the requested uid. A missing addedAt takes the time of
        // mapping, so that value changes with each snapshot.
        return firestore.collection("users").document(uid).collection("favorites")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.map { doc ->
                    CloudFavorite(
                        id = doc.id,
                        ownerUid = doc.getString("ownerUid") ?: uid,
                        actionId = doc.getString("actionId") ?: "",
                        name = doc.getString("name") ?: "",
                        category = doc.getString("category") ?: "",
                        iconKey = doc.getString("iconKey") ?: "star",
                        addedAt = doc.getLong("addedAt") ?: System.currentTimeMillis()
                    )
                }
            }
    }

    /**
     * Streams the single current_pro document. If it does not exist, every getter returns null and
     * the emission is inactive settings with an empty title and activatedAt 0.
     */
    fun observeProSettings(uid: String): Flow<CloudProSettings> {
        val firestore = db
        if (firestore == null || uid.isBlank()) return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("users").document(uid).collection("pro_settings").document("current_pro")
            .snapshots()
            .map { snapshot ->
                CloudProSettings(
                    ownerUid = snapshot.getString("ownerUid") ?: uid,
                    isActive = snapshot.getBoolean("isActive") ?: false,
                    planTitle = snapshot.getString("planTitle") ?: "",
                    activatedAt = snapshot.getLong("activatedAt") ?: 0L
                )
            }
    }

    fun observePublicPlanConfigs(): Flow<List<CloudPlanConfig>> {
        val firestore = db
        if (firestore == null) return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        // The query filter means every returned document has visibility PUBLIC. Among the
        // defaults, maxUses is -1 when absent and isActive defaults to true, unlike the two
        // highlight flags.
        return firestore.collection("plan_configs")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.map { doc ->
                    @Suppress("UNCHECKED_CAST")
                    CloudPlanConfig(
                        id = doc.id,
                        code = doc.getString("code") ?: "BASIC_PRO",
                        title = doc.getString("title") ?: "",
                        priceText = doc.getString("priceText") ?: "",
                        cycleText = doc.getString("cycleText") ?: "Licencia de Uso",
                        description = doc.getString("description") ?: "",
                        benefits = (doc.get("benefits") as? List<String>) ?: emptyList(),
                        highlight = doc.getBoolean("highlight") ?: false,
                        isActive = doc.getBoolean("isActive") ?: true,
                        isHighlighted = doc.getBoolean("isHighlighted") ?: false,
                        durationDays = doc.getLong("durationDays")?.toInt() ?: 0,
                        maxUses = doc.getLong("maxUses")?.toInt() ?: -1,
                        features = doc.getString("features") ?: "[]",
                        textColorHex = doc.getString("textColorHex") ?: "#4338CA",
                        bgColorHex = doc.getString("bgColorHex") ?: "#E0E7FF",
                        customInstructions = doc.getString("customInstructions") ?: "",
                        promoText = doc.getString("promoText") ?: "",
                        promoEndDateMillis = doc.getLong("promoEndDateMillis") ?: 0L,
                        displayOrder = doc.getLong("displayOrder")?.toInt() ?: 0,
                        visibility = doc.getString("visibility") ?: "PUBLIC"
                    )
                }
            }
    }

    /**
     * Streams backups to the verified director only. Each snapshot is re-sorted newest first by
     * createdAtMillis, and backups missing that field count as 0 and sort last.
     */
    fun observeAdminBackups(): Flow<List<CloudBackupSnapshot>> {
        val firestore = db ?: return emptyFlow()
        if (!isVerifiedDirectorFirebaseUser()) return emptyFlow()
        return firestore.collection("admin_backups")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.map { doc ->
                    CloudBackupSnapshot(
                        id = doc.id,
                        name = doc.getString("name") ?: "",
                        description = doc.getString("description") ?: "",
                        createdAt = doc.getLong("createdAtMillis") ?: 0L,
                        totalRequests = doc.getLong("requestCount")?.toInt() ?: 0,
                        totalFavorites = doc.getLong("favoritesCount")?.toInt() ?: 0,
                        hasPro = doc.getBoolean("hasPro") ?: false,
                        appConfigsJson = doc.getString("appConfigsJson") ?: "{}",
                        usersJson = doc.getString("usersJson") ?: "{}",
                        appUpdatesSnapshotJson = doc.getString("appUpdatesSnapshotJson") ?: "{}"
                    )
                }.sortedByDescending { it.createdAt }
            }
    }

    /**
     * Follows the same director-only pattern for audit logs, sorted newest timestamp first. A
     * missing status reads as SUCCESS.
     */
    fun observeAdminSecurityLogs(): Flow<List<CloudSecurityAuditLog>> {
        val firestore = db ?: return emptyFlow()
        if (!isVerifiedDirectorFirebaseUser()) return emptyFlow()
        return firestore.collection("admin_security_logs")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.map { doc ->
                    CloudSecurityAuditLog(
                        id = doc.id,
                        timestamp = doc.getLong("timestamp") ?: 0L,
                        userEmail = doc.getString("userEmail") ?: "",
                        eventType = doc.getString("eventType") ?: "",
                        description = doc.getString("description") ?: "",
                        status = doc.getString("status") ?: "SUCCESS",
                        locationContext = doc.getString("locationContext") ?: ""
                    )
                }.sortedByDescending { it.timestamp }
            }
    }

    /**
     * Unlike the user and admin streams, this one requires no signed-in user. A missing document
     * emits a default AdminBroadcastMessage instead of nothing.
     */
    fun observeAdminBroadcast(): Flow<AdminBroadcastMessage> {
        val firestore = db ?: return emptyFlow()
        val docRef = firestore.collection("app_updates").document("admin_broadcast")
        return docRef.snapshots()
            .map { snap ->
                if (snap.exists()) parseBroadcastSnap(snap) else AdminBroadcastMessage()
            }
    }

    /**
     * A missing maintenance document emits a default AppMaintenanceLockState, which the parser
     * never produces as locked.
     */
    fun observeMaintenanceLock(): Flow<AppMaintenanceLockState> {
        val firestore = db ?: return emptyFlow()
        val docRef = firestore.collection("app_updates").document("maintenance_lock")
        return docRef.snapshots()
            .map { snap ->
                if (snap.exists()) parseMaintenanceSnap(snap) else AppMaintenanceLockState()
            }
    }

    /**
     * A broadcast counts as active only when isActive is true and the trimmed message is
     * non-blank. Otherwise it comes back inactive even if the document stores isActive true.
     */
    private fun parseBroadcastSnap(snap: com.google.firebase.firestore.DocumentSnapshot): AdminBroadcastMessage {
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
    private fun parseMaintenanceSnap(snap: com.google.firebase.firestore.DocumentSnapshot): AppMaintenanceLockState {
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
            withTimeoutOrNull(4000L) {
                try {
                    // The reads run one after the other. A failure in the second discards a
                    // successful first result, because the catch returns null for both.
                    val broadcastSnap = firestore.collection("app_updates").document("admin_broadcast").get().await()
                    val broadcast = if (broadcastSnap.exists()) {
                        parseBroadcastSnap(broadcastSnap)
                    } else {
                        AdminBroadcastMessage()
                    }
                    val maintenanceSnap = firestore.collection("app_updates").document("maintenance_lock").get().await()
                    val maintenance = if (maintenanceSnap.exists()) {
                        parseMaintenanceSnap(maintenanceSnap)
                    } else {
                        AppMaintenanceLockState()
                    }
                    broadcast to maintenance
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                    // The timeout and outer cancellation both arrive as CancellationException, so
                    // this rethrow lets withTimeoutOrNull and the caller's scope handle them
                    // unchanged.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    null to null
                }
            } ?: (null to null)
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

}
