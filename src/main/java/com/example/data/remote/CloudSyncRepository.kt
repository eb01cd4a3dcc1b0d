/*
 * Wraps Firestore and Firebase Auth so the app can read its cloud data as typed Kotlin lists and
 * sign in or out. Each observe method builds a query or a per-user subcollection path, turns its
 * snapshots into a Flow, and remaps every snapshot into model objects; absent fields take the
 * model's defaults. Both Firebase handles are nullable. When
 * Firestore is absent, or the user id or signed-in user is blank, a method returns an empty flow
 * or list instead of throwing. Sign-in and sign-out report through Result and never swallow
 * coroutine cancellation. The sync methods push local rows up, and startUserCloudSync keeps the
 * local database in step with one user's cloud data until stopUserCloudSync.
 */
package com.example.data.remote

import android.content.Context
import android.util.Log
import com.example.R
import com.example.data.local.ForumPostEntity
import com.example.data.local.InvoiceEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * The state is the two Firebase handles and the local repository that the per-user sync merges
 * into; every call builds a fresh query, so each collected flow registers its own snapshot
 * listener, which lives only while that flow is collected. Either handle may be null, and then
 * every call returns a failure without touching the network.
 */
class CloudSyncRepository private constructor(
    private val db: FirebaseFirestore?,
    private val auth: FirebaseAuth?,
    private val repository: SoluhogarRepository,
) {
    /**
     * Lets callers pass only a Context and the repository; whatever the two factory calls return,
     * possibly null, is handled by the null checks in each method.
     */
    constructor(context: Context, repository: SoluhogarRepository) :
        this(createFirestore(context), createAuth(context), repository)

    /**
     * Runs the per-user sync collectors. SupervisorJob keeps one failed stream from stopping the
     * others, and a stream that fails is only logged.
     */
    private val syncScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Log.w("CloudSync", "Cloud sync stream stopped: ${e.message}") }
    )

    /**
     * Null when auth is missing or nobody is signed in.
     */
    fun currentUid(): String? = auth?.currentUser?.uid

    fun observePublicForumPosts(): Flow<List<CloudForumPost>> {
        // The signed-in check on the next line runs once, when the method is called, not per
        // emission. A caller that asks before sign-in gets an empty flow and must call again after
        // signing in.
        val firestore = db ?: return emptyFlow()
        if (auth?.currentUser?.uid.isNullOrBlank()) return emptyFlow()
        return firestore
            .collection("forum_posts")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots().let(::PublicForumPostsFlow)
    }

    /**
     * Reads the unfiltered users/{userId}/requests subcollection. Every field has a default, so
     * no document is dropped.
     */
    fun observeUserRequests(userId: String): Flow<List<CloudServiceRequest>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("requests")
            .snapshots().let(::UserRequestsMappedFlow)
    }

    /**
     * Live view of users/{userId}/notifications, with type defaulting to SYSTEM and read to
     * false.
     */
    fun observeUserNotifications(userId: String): Flow<List<CloudNotification>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("notifications")
            .snapshots().let(::UserNotificationsMappedFlow)
    }

    /**
     * One-shot read that maps through toObjects, so the fields follow CloudNotification's own
     * properties as in observeUserNotifications. ESTIMATE makes
     * pending server timestamps read as local estimates instead of null.
     */
    suspend fun fetchUserNotificationsOnce(userId: String): List<CloudNotification> {
        val firestore = db ?: return emptyList()
        if (userId.isBlank()) return emptyList()
        return try {
            firestore.collection("users").document(userId).collection("notifications").get().await()
                .toObjects(CloudNotification::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the general
            // catch below would swallow cancellation and the coroutine would keep running.
            throw e
        } catch (e: Exception) {
            // Network, permission and mapping failures all yield an empty list, which callers
            // cannot tell apart from having no notifications.
            emptyList()
        }
    }

    /**
     * Live view of users/{userId}/invoices; absent fields take CloudInvoice's defaults.
     */
    fun observeUserInvoices(userId: String): Flow<List<CloudInvoice>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("invoices")
            .snapshots().let(::UserInvoicesMappedFlow)
    }

    /**
     * Like the forum feed, this needs a signed-in user at call time, and the query only matches
     * documents whose status is one of the five listed values.
     */
    fun observeMarketplaceRequests(): Flow<List<CloudMarketplaceRequest>> {
        val firestore = db ?: return emptyFlow()
        if (auth?.currentUser?.uid.isNullOrBlank()) return emptyFlow()
        return firestore
            .collection("marketplace_requests")
            .whereIn("status", listOf("OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED"))
            .snapshots().let(::MarketplaceRequestsFlow)
    }

    /**
     * Same mapping as observeQuotesForPro; only the filter field differs, clientUid here and
     * userId there.
     */
    fun observeQuotesForClient(clientUid: String): Flow<List<CloudQuote>> {
        val firestore = db ?: return emptyFlow()
        if (clientUid.isBlank()) return emptyFlow()
        return firestore
            .collection("quotes")
            .whereEqualTo("clientUid", clientUid)
            .snapshots().let(::ClientQuotesFlow)
    }

    /**
     * Returns quotes written by the professional, matched on the userId field.
     */
    fun observeQuotesForPro(proUid: String): Flow<List<CloudQuote>> {
        val firestore = db ?: return emptyFlow()
        if (proUid.isBlank()) return emptyFlow()
        return firestore
            .collection("quotes")
            .whereEqualTo("userId", proUid)
            .snapshots().let(::ProQuotesFlow)
    }

    /**
     * Exchanges a Google ID token for a Firebase session and returns the signed-in uid. The null
     * second argument means no access token is passed.
     */
    suspend fun signInFirebaseWithGoogleIdToken(idToken: String): Result<String> {
        return try {
            // error() throws IllegalStateException, which the general catch below turns into a
            // Result failure, just as a missing uid after sign-in does.
            val firebaseAuth = auth ?: error("FirebaseAuth no inicializado.")
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            val authResult = firebaseAuth.signInWithCredential(credential).await()
            Result.success(authResult.user?.uid ?: error("Usuario Google autenticado sin UID."))
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation still propagates instead of becoming a failure
            // Result.
            throw e
        } catch (e: Exception) {
            // Logged before returning, so the exception is kept even if the caller ignores the
            // Result.
            Log.e("CloudSync", "Google sign-in credential exchange failed", e)
            Result.failure(e)
        }
    }

    // Sign-out runs to completion even if the calling coroutine is cancelled.
    suspend fun signOutCleanly(): Result<Unit?> = withContext(NonCancellable) {
        // The value is null when auth is missing and Unit after signOut. runCatching turns
        // anything signOut throws into a failure.
        runCatching {
            auth?.signOut()
        }
    }

    /**
     * Sincroniza el perfil local con Firestore `users/{uid}`.
     * Crea el documento si no existe, o actualiza campos editables.
     */
    suspend fun syncUserProfile(account: UserAccountEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val firebaseAuth = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid =
            firebaseAuth.currentUser?.uid
                ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val path = "users/$uid"
        try {
            val docRef = firestore.collection("users").document(uid)
            val snap = docRef.get().await()
            val safeName = account.name.trim().ifBlank { "Usuario EXAMPLEAPP" }.take(100)
            if (snap.exists()) {
                docRef
                    .update(
                        mapOf(
                            "name" to safeName,
                            "phone" to account.phone.take(40),
                            "postalCode" to account.postalCode.trim().take(16),
                            "businessName" to account.businessName.take(120),
                            "category" to account.category.take(60),
                            "updatedAt" to FieldValue.serverTimestamp(),
                        ),
                    ).await()
            } else {
                // Unknown roles fall back to CLIENT
                var role =
                    when (account.role.uppercase(Locale.ROOT)) {
                        "PRO", "ADMIN", "CLIENT" -> account.role.uppercase(Locale.ROOT)
                        else -> "CLIENT"
                    }
                if (role == "ADMIN" && firebaseAuth.currentUser?.email != account.email) {
                    role = "CLIENT"
                }
                docRef
                    .set(
                        mapOf(
                            "userId" to uid,
                            "name" to safeName,
                            "email" to account.email.trim().take(150),
                            "role" to role,
                            "phone" to account.phone.take(40),
                            "postalCode" to account.postalCode.trim().take(16),
                            "businessName" to account.businessName.take(120),
                            "category" to account.category.take(60),
                            "verificationStatus" to account.verificationStatus.take(40),
                            "kycStatus" to account.kycStatus.take(40),
                            "createdAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp(),
                        ),
                    ).await()
            }
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            return Result.failure(e)
        }
    }

    /*
     * Pushes one locally stored service request to Firestore under the signed-in user's requests
     * collection and reports the outcome as a Result instead of throwing. The method reads the
     * document first: if it is absent it writes the full record with creation and update timestamps,
     * and if it exists it updates only the editable fields. Every text field is trimmed and
     * length-capped, and urgency and status are checked against fixed lists before anything is
     * written.
     */
    suspend fun syncServiceRequest(req: ServiceRequestEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // The same safeId feeds both the path string used for error reporting and the document
        // reference, so the two always point at the same document.
        val safeId = sanitizeDocId(req.id, "req")
        val path = "users/$uid/requests/$safeId"
        try {
            // Values outside the list fall back to a default, so "ASAP" becomes "THIS_WEEK".
            val validUrgency = when (req.urgency) {
                "URGENT_24H", "THIS_WEEK", "FLEXIBLE" -> req.urgency
                else -> "THIS_WEEK"
            }
            val validStatus = when (req.status) {
                "OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED" -> req.status
                else -> "OPEN"
            }
            // A blank title becomes the default text, and a 200-character title is cut to 140.
            val safeTitle = req.title.trim().ifBlank { "Solicitud de reparación" }.take(140)
            val safeDesc = req.description.trim().take(1500)
            val safeAddress = req.address.trim().take(200)
            val safeCp = req.postalCode.trim().take(16)
            // A budget of -50.0 becomes 0.0, and 2,000,000.0 becomes 1,000,000.0.
            val safeBudget = req.budgetEstimate.coerceIn(0.0, 1_000_000.0)

            val docRef = firestore.collection("users").document(uid).collection("requests").document(safeId)
            val snapshot = docRef.get().await()

            if (!snapshot.exists()) {
                val safeClientName = req.clientName.trim().ifBlank { "Cliente SOLUHOGAR" }.take(100)
                val safeCategory = req.category.trim().ifBlank { "plumbing" }.take(60)
                val data = mapOf(
                    "userId" to uid,
                    "clientName" to safeClientName,
                    "category" to safeCategory,
                    "title" to safeTitle,
                    "description" to safeDesc,
                    "urgency" to validUrgency,
                    "address" to safeAddress,
                    "postalCode" to safeCp,
                    "budgetEstimate" to safeBudget,
                    "status" to validStatus,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(data).await()
            } else {
                // A document whose stored status is COMPLETED is left unchanged, yet the call
                // still returns success.
                val existingStatus = snapshot.getString("status")
                if (existingStatus != "COMPLETED") {
                    // A partial update leaves userId, clientName, category and createdAt exactly
                    // as the first write stored them.
                    val data = mapOf(
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "address" to safeAddress,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    docRef.update(data).await()
                }
            }

            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            return Result.failure(e)
        }
    }

    /*
     * Pushes a local service request to a Firestore marketplace_requests document, creating it when
     * absent and otherwise updating only its editable fields. Both the Firestore and auth clients are
     * built once per repository by the companion helpers. Either may be null, and then every sync
     * returns a failure without a network call. Text, enum-like and numeric fields are trimmed,
     * defaulted or clamped before writing, so stored values stay within fixed bounds whatever the
     * local entity holds.
     */
    /**
     * Sincroniza solicitudes locales con Firestore.
     *
     * Las solicitudes de marketplace_requests guardan el uid autenticado en `userId`
     * y muestran un nombre público (`clientDisplayName`).
     */
    suspend fun syncMarketplaceRequest(req: ServiceRequestEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // A signed-in Firebase user is required; its uid is written as userId only when the
        // document is first created.
        val uid = auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(req.id, "mkt")
        val path = "marketplace_requests/$safeId"
        return try {
            // Unknown urgency or status values fall back to defaults instead of failing, so "ASAP"
            // is stored as "THIS_WEEK".
            val validUrgency = req.urgency.takeIf { it in setOf("URGENT_24H", "THIS_WEEK", "FLEXIBLE") } ?: "THIS_WEEK"
            val validStatus = req.status.takeIf { it in setOf("OPEN", "QUOTES_RECEIVED", "ACCEPTED", "IN_PROGRESS", "COMPLETED") } ?: "OPEN"
            val safeTitle = req.title.trim().ifBlank { "Solicitud de reparación" }.take(140)
            val safeDesc = req.description.trim().take(1500)
            // Only the text after the last comma becomes the public zone, so "Calle Mayor 5,
            // Madrid" yields "Madrid"; an address without commas is used whole.
            val safeZone = req.address.substringAfterLast(",").trim().ifBlank { "Zona local" }.take(80)
            val safeCp = req.postalCode.trim().take(16)
            // A negative budget becomes 0.0, and anything above one million is stored as
            // 1,000,000.0.
            val safeBudget = req.budgetEstimate.coerceIn(0.0, 1_000_000.0)
            val docRef = firestore.collection("marketplace_requests").document(safeId)
            // The existence of the document decides between a full set with creation fields and a
            // partial update.
            val snap = docRef.get().await()
            if (!snap.exists()) {
                docRef.set(
                    mapOf(
                        "userId" to uid,
                        "clientDisplayName" to req.clientName.trim().ifBlank { "Cliente" }.take(60),
                        "category" to req.category.trim().ifBlank { "plumbing" }.take(60),
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "cityZone" to safeZone,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "latitude" to req.latitude.coerceIn(-90.0, 90.0),
                        "longitude" to req.longitude.coerceIn(-180.0, 180.0),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // A document with no status is treated as OPEN and is therefore updated.
                val currentStatus = snap.getString("status") ?: "OPEN"
                if (currentStatus == "COMPLETED") {
                    // No mutar solicitudes ya completadas.
                    return Result.success(Unit)
                }
                // userId, clientDisplayName, category, coordinates and createdAt keep the values
                // written at creation.
                docRef.update(
                    mapOf(
                        "title" to safeTitle,
                        "description" to safeDesc,
                        "urgency" to validUrgency,
                        "cityZone" to safeZone,
                        "postalCode" to safeCp,
                        "budgetEstimate" to safeBudget,
                        "status" to validStatus,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failure
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /*
     * Pushes quotes into the Firestore "quotes" collection for the signed-in Firebase user, returning
     * a Result instead of throwing. syncQuote writes a full document, with whitelisted and clamped
     * values, the first time a quote id is seen. syncQuoteTransit patches only the transit status of a
     * quote. Both share the same nullable Firestore and auth handles, build ids through sanitizeDocId,
     * and pass caught errors to handleFirestoreError before returning them as failures.
     */
    // ══════════════════════════════════════════════════════════════════════════
    // COTIZACIONES
    // ══════════════════════════════════════════════════════════════════════════

    suspend fun syncQuote(quote: QuoteEntity, clientUidOverride: String? = null): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(quote.id, "quote")
        val path = "quotes/$docId"
        return try {
            // Keeps only digits, takes at most four and left-pads with '4'; for example "a12"
            // becomes "12" and then "4412", and an empty pin becomes "4444".
            val cleanPin = quote.arrivalPin.filter { it.isDigit() }.take(4).padStart(4, '4')
            // Any status outside the three allowed values is stored as PENDING.
            val safeStatus = quote.status.takeIf { it in setOf("PENDING", "ACCEPTED", "REJECTED") }
                ?: "PENDING"
            val safeTransit = quote.proTransitStatus.takeIf { it in setOf("IDLE", "EN_ROUTE", "ARRIVED") }
                ?: "IDLE"
            val docRef = firestore.collection("quotes").document(docId)
            val existing = docRef.get().await()
            // An existing quote only gets its transit status refreshed
            if (existing.exists()) {
                docRef.update(
                    mapOf(
                        "proTransitStatus" to safeTransit,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                return Result.success(Unit)
            }
            // A null or blank override falls back to the owner of the marketplace request the quote
            // answers, or to none when that request is not in the cloud.
            val effectiveClientUid = clientUidOverride?.takeIf { it.isNotBlank() }
                ?: requestOwnerUid(firestore, quote.requestId).orEmpty()
            val data = mapOf(
                "userId" to uid,
                "clientUid" to effectiveClientUid,
                "requestId" to sanitizeDocId(quote.requestId, "req"),
                "proId" to sanitizeDocId(quote.proId, "pro"),
                "proName" to quote.proName.trim().ifBlank { "Profesional" }.take(120),
                "laborCost" to quote.laborCost.coerceIn(0.0, 500_000.0),
                "materialsCost" to quote.materialsCost.coerceIn(0.0, 500_000.0),
                "totalCost" to quote.totalCost.coerceIn(0.0, 1_000_000.0),
                "estimatedDays" to quote.estimatedDays.coerceIn(1, 365),
                "status" to safeStatus,
                "arrivalPin" to cleanPin,
                "proTransitStatus" to safeTransit,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            docRef.set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Unlike syncQuote, this never reads the document first, so Firestore's update fails when the
     * quote does not exist yet.
     */
    suspend fun syncQuoteTransit(quoteId: String, transitStatus: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(quoteId, "quote")
        val path = "quotes/$docId"
        return try {
            // Uses the same allowed transit values as syncQuote, and anything else becomes IDLE.
            val safeTransit = transitStatus.takeIf {
                it in setOf("IDLE", "EN_ROUTE", "ARRIVED")
            } ?: "IDLE"
            firestore.collection("quotes").document(docId).update(
                mapOf(
                    "proTransitStatus" to safeTransit,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Escritura segura por incidentes (quotes) para decisión y estado de tránsito.
     * Si [asAdmin] es verdadero, solo permite perfilado estricto del director.
     */
    suspend fun syncQuoteLifecycle(
        quote: QuoteEntity,
        asAdmin: Boolean,
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val currentUser = auth?.currentUser ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid = currentUser.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))

        val docId = sanitizeDocId(quote.id, "quote")
        val path = "quotes/$docId"
        return try {
            val ref = firestore.collection("quotes").document(docId)
            val snap = ref.get().await()

            val safePin = quote.arrivalPin.filter { it.isDigit() }.take(4).padStart(4, '4')
            val safeStatus = quote.status.takeIf { it in setOf("PENDING", "ACCEPTED", "REJECTED") } ?: "PENDING"
            val safeTransit = quote.proTransitStatus.takeIf { it in setOf("IDLE", "EN_ROUTE", "ARRIVED") } ?: "IDLE"
            val safeEscrow = quote.escrowStatus.takeIf { it in setOf("NONE", "HELD_IN_ESCROW", "RELEASED_TO_PRO", "DISPUTED", "REFUNDED", "RESOLVED") } ?: "NONE"
            val safeClaimStatus = quote.proInsuranceClaimStatus?.takeIf { it in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED", "APPROVED_INSURED", "REJECTED") }

            if (!snap.exists()) {
                val requestOwner = requestOwnerUid(firestore, quote.requestId)
                // Create payload
                val cleanPayload = mutableMapOf<String, Any>(
                    "userId" to uid,
                    "requestId" to sanitizeDocId(quote.requestId, "req"),
                    "proId" to sanitizeDocId(quote.proId, "pro"),
                    "proName" to quote.proName.trim().ifBlank { "Profesional" }.take(120),
                    "laborCost" to quote.laborCost.coerceIn(0.0, 500_000.0),
                    "materialsCost" to quote.materialsCost.coerceIn(0.0, 500_000.0),
                    "totalCost" to quote.totalCost.coerceIn(0.0, 1_000_000.0),
                    "estimatedDays" to quote.estimatedDays.coerceIn(1, 365),
                    "status" to safeStatus,
                    "arrivalPin" to safePin,
                    "proTransitStatus" to safeTransit,
                    "escrowStatus" to safeEscrow,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )

                // Initialize optional mapping if present
                requestOwner?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["clientUid"] = it
                }
                quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                    cleanPayload["completionNotes"] = it.take(1500)
                }
                quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                    cleanPayload["escrowPaymentMethod"] = it.take(80)
                }
                if (quote.escrowAmount > 0.0) {
                    cleanPayload["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                    cleanPayload["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                    cleanPayload["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                }
                quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["signatureVerificationHash"] = it.take(120)
                }
                quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeReason"] = it.take(500)
                }
                quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeEvidenceUrl"] = it.take(500)
                }
                quote.disputeResolutionStatus?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["disputeResolutionStatus"] = it.take(60)
                }
                quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["proDefenseNotes"] = it.take(1500)
                }
                quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["proDefenseEvidenceUrl"] = it.take(500)
                }
                if (safeClaimStatus != null && safeClaimStatus in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED")) {
                    cleanPayload["proInsuranceClaimStatus"] = safeClaimStatus
                }
                quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                    cleanPayload["warrantyCertificateCode"] = it.take(80)
                }
                quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                    cleanPayload["warrantyValidUntilMillis"] = it
                }

                ref.set(cleanPayload).await()
                return Result.success(Unit)
            }

            val isDirectorVerified = asAdmin &&
                    currentUser.email.equals("director@mail.example", ignoreCase = true) &&
                    currentUser.isEmailVerified

            val docUserId = snap.getString("userId").orEmpty()
            val docClientId = snap.getString("clientUid").orEmpty()
            val isMasterAuthor = docUserId == uid
            val isClientTarget = docClientId == uid

            val updates = mutableMapOf<String, Any>(
                "updatedAt" to FieldValue.serverTimestamp()
            )

            if (isDirectorVerified) {
                updates["status"] = safeStatus
                updates["proTransitStatus"] = safeTransit
                updates["escrowStatus"] = safeEscrow

                quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                    updates["completionNotes"] = it.take(1500)
                }
                quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                    updates["escrowPaymentMethod"] = it.take(80)
                }
                if (quote.escrowAmount > 0.0) {
                    updates["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                    updates["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                    updates["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                }
                quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["signatureVerificationHash"] = it.take(120)
                }
                quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeReason"] = it.take(500)
                }
                quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeEvidenceUrl"] = it.take(500)
                }
                quote.disputeResolutionStatus?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeResolutionStatus"] = it.take(60)
                }
                quote.disputeResolutionNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["disputeResolutionNotes"] = it.take(1000)
                }
                quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["proDefenseNotes"] = it.take(1500)
                }
                quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["proDefenseEvidenceUrl"] = it.take(500)
                }
                if (safeClaimStatus != null) {
                    updates["proInsuranceClaimStatus"] = safeClaimStatus
                }
                if (quote.proInsurancePayoutAmount >= 0.0) {
                    updates["proInsurancePayoutAmount"] = quote.proInsurancePayoutAmount.coerceIn(0.0, 1_000_000.0)
                }
                quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                    updates["warrantyCertificateCode"] = it.take(80)
                }
                quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                    updates["warrantyValidUntilMillis"] = it
                }
            } else {
                if (isClientTarget && snap.getString("status") != "REJECTED") {
                    val currentRemoteStatus = snap.getString("status")
                    if (currentRemoteStatus == "PENDING" && safeStatus != "PENDING") {
                        updates["status"] = safeStatus
                    }
                    quote.signatureVerificationHash?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["signatureVerificationHash"] = it.take(120)
                    }
                    if (safeEscrow != "NONE") {
                        updates["escrowStatus"] = safeEscrow
                    }
                    quote.escrowPaymentMethod.trim().takeIf { it.isNotBlank() }?.let {
                        updates["escrowPaymentMethod"] = it.take(80)
                    }
                    if (quote.escrowAmount > 0.0) {
                        updates["escrowAmount"] = quote.escrowAmount.coerceIn(0.0, 1_000_000.0)
                        updates["escrowCommissionDeducted"] = quote.escrowCommissionDeducted.coerceIn(0.0, 500_000.0)
                        updates["escrowNetToPro"] = quote.escrowNetToPro.coerceIn(0.0, 1_000_000.0)
                    }
                    quote.disputeReason?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["disputeReason"] = it.take(500)
                    }
                    quote.disputeEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["disputeEvidenceUrl"] = it.take(500)
                    }
                    quote.disputeResolutionStatus?.trim()?.takeIf { it in setOf("PENDING", "WARRANTY_REVIEW") }?.let {
                        updates["disputeResolutionStatus"] = it
                    }
                    quote.warrantyCertificateCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["warrantyCertificateCode"] = it.take(80)
                    }
                    quote.warrantyValidUntil?.takeIf { it > 0L }?.let {
                        updates["warrantyValidUntilMillis"] = it
                    }
                }

                if (isMasterAuthor && snap.getString("status") != "REJECTED") {
                    updates["proTransitStatus"] = safeTransit
                    quote.completionNotes.trim().takeIf { it.isNotBlank() }?.let {
                        updates["completionNotes"] = it.take(1500)
                    }
                    quote.proDefenseNotes?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["proDefenseNotes"] = it.take(1500)
                    }
                    quote.proDefenseEvidenceUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                        updates["proDefenseEvidenceUrl"] = it.take(500)
                    }
                    if (safeClaimStatus != null && safeClaimStatus in setOf("NONE", "CLAIM_OPEN", "DEFENSE_SUBMITTED")) {
                        updates["proInsuranceClaimStatus"] = safeClaimStatus
                    }
                }
            }

            if (updates.size > 1) {
                ref.update(updates).await()
            }
            Result.success(Unit)
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            handleFirestoreError(t, OperationType.UPDATE, path)
            Result.failure(t)
        }
    }

    /*
     * Pushes forum posts and admin replies from local entities to the Firestore forum_posts
     * collection. Each method first needs both a Firestore instance and a signed-in Firebase user,
     * then clamps the incoming values before writing. Both methods report failure in the returned
     * Result instead of throwing, except when the coroutine is cancelled.
     */
    /**
     * Creates a forum post in Firestore, or updates its editable fields if it already exists.
     */
    suspend fun syncForumPost(post: ForumPostEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // The signed-in uid, not any id carried by the post, is stored as userId.
        val uid = auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeDocId = sanitizeDocId(post.id, "post")
        val path = "forum_posts/$safeDocId"

        return try {
            val validCategories = setOf("BUG", "ERROR", "SUGGESTION", "OPINION")
            val validSeverities = setOf("LOW", "MEDIUM", "HIGH", "CRITICAL")
            val validRoles = setOf("CLIENT", "PRO", "ADMIN")

            // Unknown values fall back to a default rather than failing, so "bug" becomes "BUG"
            // but "crash" becomes "BUG" too.
            val safeCat = post.category.uppercase(Locale.ROOT).takeIf { it in validCategories } ?: "BUG"
            val safeSev = post.severity.uppercase(Locale.ROOT).takeIf { it in validSeverities } ?: "MEDIUM"
            val safeRole = post.authorRole.uppercase(Locale.ROOT).takeIf { it in validRoles } ?: "CLIENT"

            // Padding gives minimum lengths: title "Hi" becomes "Hi" plus two spaces (4 chars),
            // description "ok" becomes "ok......" (8 chars). Status, visibility and upvotes are
            // only set when the post is first created.
            val postMap = mapOf(
                "userId" to uid,
                "authorName" to post.authorName.trim().ifBlank { "Usuario" }.take(100),
                "authorRole" to safeRole,
                "category" to safeCat,
                "severity" to safeSev,
                "appArea" to post.appArea.trim().ifBlank { "General" }.take(80),
                "title" to post.title.trim().padEnd(4, ' ').take(160),
                "description" to post.description.trim().padEnd(8, '.').take(2000),
                "status" to "OPEN",
                "visibility" to "PUBLIC",
                "upvotes" to 0,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // An existing post only gets its editable fields updated, so adminReply, status and
            // the upvote count are kept.
            val docRef = firestore.collection("forum_posts").document(safeDocId)
            if (docRef.get().await().exists()) {
                docRef.update(postMap - listOf("userId", "status", "visibility", "upvotes", "createdAt")).await()
            } else {
                docRef.set(postMap).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the caller's coroutine instead of becoming a failed
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Updates a forum post with admin status and reply.
     */
    suspend fun syncForumReply(
        postId: String,
        status: String,
        reply: String,
        replyAuthor: String
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // Only the presence of a session is checked; the uid is not written.
        auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeDocId = sanitizeDocId(postId, "post")
        val path = "forum_posts/$safeDocId"

        return try {
            val validStatuses = setOf("OPEN", "IN_REVIEW", "RESOLVED", "DISMISSED")
            // For example, "resolved" maps to "RESOLVED", while an unknown value such as "closed"
            // maps to "IN_REVIEW".
            val safeStatus = status.uppercase(Locale.ROOT).takeIf { it in validStatuses } ?: "IN_REVIEW"

            val updateMap = mapOf(
                "status" to safeStatus,
                "adminReply" to reply.trim().take(2000),
                "adminReplyAuthor" to replyAuthor.trim().take(100),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Firestore update fails when the document does not exist, which lands in the catch
            // below.
            firestore.collection("forum_posts")
                .document(safeDocId)
                .update(updateMap)
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /*
     * Mirrors a notification into the signed-in user's Firestore notifications collection. It reads
     * the document once to choose between updating its read flag and writing a full record with
     * defaults, and reports every outcome as a Result.
     */
    // Creates the user's notification document, or only updates its read flag if it already exists.
    suspend fun syncUserNotification(
        notifId: String,
        title: String,
        message: String,
        type: String,
        targetRole: String,
        isRead: Boolean
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // With no signed-in user there is no uid to build the path, so the call fails before any
        // network access.
        val uid = auth?.currentUser?.uid
            ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeId = sanitizeDocId(notifId, "notif")
        val path = "users/$uid/notifications/$safeId"
        return try {
            val docRef = firestore.collection("users").document(uid).collection("notifications").document(safeId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                docRef.update(
                    mapOf(
                        "read" to isRead,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Each text is trimmed, given a default when blank, then capped, so a
                // 200-character title is stored as its first 140.
                val payload = mapOf(
                    "userId" to uid,
                    "title" to title.trim().ifBlank { "Aviso SOLUHOGAR" }.take(140),
                    "message" to message.trim().ifBlank { "Actualización de servicio" }.take(1000),
                    "type" to type.trim().ifBlank { "SYSTEM" }.take(40),
                    "targetRole" to targetRole.trim().ifBlank { "ALL" }.take(30),
                    "read" to isRead,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than returning a failure
            // Result.
            throw e
        } catch (e: Exception) {
            // Failures from both the update and the create branch are reported as CREATE with the
            // same path.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /*
     * Marks a signed-in user's Firestore notifications as read, either one document or all unread
     * ones, and reports the outcome as a Result rather than throwing. Both methods check the Firestore
     * and auth handles first, write "read" plus a server timestamp, and pass failures to
     * handleFirestoreError before returning them.
     */
    suspend fun markCloudNotificationRead(notifId: String): Result<Unit> {
        val f = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val a = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        // A missing current user gives the same failure as a missing auth handle, so callers
        // cannot tell the two cases apart.
        val uid = a.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val safeNotifId = sanitizeDocId(notifId, "notif")
        // This path string is used only for error reporting. The write itself builds the reference
        // through chained collection and document calls.
        val path = "users/$uid/notifications/$safeNotifId"
        return try {
            f.collection("users").document(uid).collection("notifications").document(safeNotifId)
                .update(
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun markAllCloudNotificationsRead(): Result<Unit> {
        val f = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val a = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid = a.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val path = "users/$uid/notifications"
        return try {
            val snap = f.collection("users")
                .document(uid)
                .collection("notifications")
                .whereEqualTo("read", false)
                .get()
                .await()

            // When nothing is unread, the method returns success without creating a batch.
            if (snap.isEmpty) return Result.success(Unit)

            // The updates are gathered into one batch and committed together, so they are applied
            // as a single write.
            val batch = f.batch()
            snap.documents.forEach { doc ->
                batch.update(
                    doc.reference,
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /*
     * Pushes a locally stored invoice to Firestore under the signed-in user's document. A single read
     * decides whether an existing cloud record only gets its tax, total and status fields refreshed,
     * or whether a full record is written. Both Firebase clients are optional, so a missing client or
     * an absent user yields a failed Result instead of an exception. Every value is trimmed, truncated
     * or clamped before it is written. Coroutine cancellation is rethrown, and any other exception is
     * passed to handleFirestoreError and returned as a failure.
     */
    // ----- INVOICES SYNC (Cloud Facturas) -----
    /**
     * Writes one invoice to the signed-in user's cloud collection: updates the tax, total and
     * status fields when the document exists, otherwise creates it with the full payload.
     */
    suspend fun syncCloudInvoice(invoice: InvoiceEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        // The user check runs before any network call, and the uid becomes the first path segment.
        val uid = auth?.currentUser?.uid ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val invoiceDocId = sanitizeDocId(invoice.id, "inv")
        // This string is only used for error reporting, while the reference below builds the same
        // path segment by segment.
        val path = "users/$uid/invoices/$invoiceDocId"
        return try {
            // Any value other than IGIC, compared case-insensitively and including blank, is
            // stored as IVA, so "igic" becomes "IGIC" and "" becomes "IVA".
            val normalizedTaxType: String = if (invoice.taxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA"
            val invRef = firestore.collection("users").document(uid).collection("invoices").document(invoiceDocId)
            // The read and the write that follows are separate calls and do not run in a
            // transaction.
            val existingInvoice = invRef.get().await()
            if (existingInvoice.exists()) {
                // Creation-only fields such as userId, numbering and createdAt are left out, so
                // they keep their first values. A vatRate of 0.7 is stored as 0.5, and a negative
                // total is stored as 0.0.
                val updates = mapOf(
                    "taxType" to normalizedTaxType,
                    "vatRate" to invoice.vatRate.coerceIn(0.0, 0.5),
                    "vatAmount" to invoice.vatAmount.coerceIn(0.0, 500_000.0),
                    "irpfRate" to invoice.irpfRate.coerceIn(0.0, 0.45),
                    "irpfAmount" to invoice.irpfAmount.coerceIn(0.0, 500_000.0),
                    "clientTaxId" to invoice.clientTaxId.trim().take(24),
                    "total" to invoice.total.coerceIn(0.0, 1_500_000.0),
                    "status" to invoice.status.trim().ifBlank { "PAGADA" }.take(40),
                    "updatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
                )
                invRef.update(updates).await()
            } else {
                // Blank names fall back to fixed defaults, and a sequentialNumber of 0 or less is
                // stored as 1.
                val payload = mapOf(
                    "userId" to uid,
                    "requestId" to sanitizeDocId(invoice.requestId, "req"),
                    "proId" to sanitizeDocId(invoice.proId, "pro"),
                    "proName" to invoice.proName.trim().ifBlank { "Profesional EXAMPLECO" }.take(120),
                    "clientName" to invoice.clientName.trim().ifBlank { "Cliente EXAMPLECO" }.take(100),
                    "serviceTitle" to invoice.serviceTitle.trim().ifBlank { "Servicio técnico" }.take(160),
                    "subtotal" to invoice.subtotal.coerceIn(0.0, 1_000_000.0),
                    "taxType" to normalizedTaxType,
                    "vatRate" to invoice.vatRate.coerceIn(0.0, 0.5),
                    "vatAmount" to invoice.vatAmount.coerceIn(0.0, 500_000.0),
                    "total" to invoice.total.coerceIn(0.0, 1_500_000.0),
                    "status" to invoice.status.trim().ifBlank { "PAGADA" }.take(40),
                    "invoiceSeries" to invoice.invoiceSeries.trim().take(24),
                    "sequentialNumber" to invoice.sequentialNumber.coerceAtLeast(1),
                    "issueDate" to invoice.issueDate.trim().take(30),
                    "operationDate" to invoice.operationDate.trim().take(30),
                    "proAddress" to invoice.proAddress.trim().take(180),
                    "clientTaxId" to invoice.clientTaxId.trim().take(24),
                    "irpfRate" to invoice.irpfRate.coerceIn(0.0, 0.45),
                    "irpfAmount" to invoice.irpfAmount.coerceIn(0.0, 500_000.0),
                    "verifactuCode" to invoice.verifactuCode.trim().take(40),
                    "createdAt" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                    "updatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
                )
                invRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (se: CancellationException) {
            // Rethrowing lets cancellation reach the caller's coroutine scope instead of turning
            // it into a failed Result.
            throw se
        } catch (e: Exception) {
            // Failures from the read, the update and the set all arrive here and are reported with
            // the CREATE operation type.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Keeps the local database in step with one user's cloud data: one collector per stream, each
     * emission merged into the repository, so the app's lists show the cloud state through Room.
     * A professional ("PRO") follows the marketplace and the quotes they wrote; any other role
     * follows the quotes addressed to them. A blank uid starts nothing. The jobs go back to
     * stopUserCloudSync.
     */
    fun startUserCloudSync(uid: String, role: String): List<Job> {
        if (uid.isBlank()) return emptyList()
        val isPro = role.equals("PRO", ignoreCase = true)
        return listOfNotNull(
            syncScope.launch { observeUserNotifications(uid).collect { repository.mergeCloudNotifications(it) } },
            syncScope.launch { observeUserInvoices(uid).collect { repository.mergeCloudInvoices(it) } },
            syncScope.launch { observeUserRequests(uid).collect { repository.mergeCloudUserRequests(it) } },
            syncScope.launch { observePublicForumPosts().collect { repository.mergeCloudForumPosts(it) } },
            if (isPro) {
                syncScope.launch { observeMarketplaceRequests().collect { repository.mergeCloudMarketplaceRequests(it) } }
            } else {
                null
            },
            syncScope.launch {
                val quotes = if (isPro) observeQuotesForPro(uid) else observeQuotesForClient(uid)
                quotes.collect { repository.mergeCloudQuotes(it) }
            },
        )
    }

    // Cancels the collectors that startUserCloudSync (and FirestoreSocialSync.start) returned.
    fun stopUserCloudSync(jobs: List<Job>) {
        jobs.forEach { it.cancel() }
    }

    /**
     * Replaces every character that is not an ASCII letter, digit, underscore or hyphen with an
     * underscore, then keeps at most 120 characters. For example, "a b/c" becomes "a_b_c".
     */
    /**
     * The client of a quote: the uid that owns the marketplace request it answers, or null when
     * that request is not in the cloud.
     */
    private suspend fun requestOwnerUid(firestore: FirebaseFirestore, requestId: String): String? =
        firestore.collection("marketplace_requests").document(sanitizeDocId(requestId, "req"))
            .get().await().getString("userId")

    private fun sanitizeDocId(raw: String, fallbackPrefix: String): String {
        val cleaned = raw.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        // Replacement keeps the length, so cleaned is blank only when raw was empty. In that case
        // the id becomes the prefix, an underscore and the current epoch milliseconds; with prefix
        // "req" that is "req_" followed by the millis.
        return if (cleaned.isBlank()) "${fallbackPrefix}_${System.currentTimeMillis()}" else cleaned
    }

    companion object {
        // El id de la base de datos se lee de recursos.
        private fun createFirestore(context: Context): FirebaseFirestore? = runCatching {
            val app = context.applicationContext
            // Initializes the default app only if none exists yet, so either helper can run first.
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            }
            // Selects a named database whose id comes from resources rather than the default
            // database.
            val dbId = app.getString(R.string.firestore_database_id)
            FirebaseFirestore.getInstance(dbId)
        }.getOrNull()

        private fun createAuth(context: Context): FirebaseAuth? = runCatching {
            val app = context.applicationContext
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            }
            FirebaseAuth.getInstance()
        }.getOrNull()
    }
}
