/*
 * Wraps Firestore and Firebase Auth so the app can read its cloud data as typed Kotlin lists and
 * sign in or out. Each observe method builds a query or a per-user subcollection path, turns its
 * snapshots into a Flow, and remaps every snapshot into model objects. Absent fields get defaults,
 * and documents lacking a required string are dropped. Both Firebase handles are nullable. When
 * Firestore is absent, or the user id or signed-in user is blank, a method returns an empty flow
 * or list instead of throwing. Sign-in and sign-out report through Result and never swallow
 * coroutine cancellation.
 */
package com.example.data.remote

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * The only state is the two Firebase handles; every call builds a fresh query, so each collected
 * flow registers its own snapshot listener, which lives only while that flow is collected.
 */
class CloudSyncRepository(
    private val db: FirebaseFirestore?,
    private val auth: FirebaseAuth?,
) {
    /**
     * Lets callers pass only a Context; whatever the two factory calls return, possibly null, is
     * handled by the null checks in each method.
     */
    constructor(context: Context) : this(createFirestore(context), createAuth(context))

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
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    val id = d.getString("id") ?: d.id
                    // Missing userId becomes an empty string rather than dropping the post.
                    val userId = d.getString("userId") ?: ""
                    val anon = d.getBoolean("isAnonymous") == true
                    // The name fallback depends on the flag: a post with isAnonymous true and no
                    // userName shows "Anónimo", while a post with a missing or false flag shows an
                    // empty name.
                    val uName = d.getString("userName") ?: if (anon) "Anónimo" else ""
                    // Firestore stores integers as Long, so the level is read as Long with 1 as
                    // the default and then narrowed to Int.
                    val lvl = (d.getLong("userLevel") ?: 1L).toInt()
                    val orig = d.getLong("originalLanguageCode") ?: 0L
                    // Only a missing title skips the document. A missing createdAt takes the time
                    // of mapping, so that value can change between emissions. Visibility is set to
                    // the public constant because the query already filters on PUBLIC.
                    CloudForumPost(
                        id = id,
                        userId = userId,
                        userName = uName,
                        userLevel = lvl,
                        isAnonymous = anon,
                        title = d.getString("title") ?: return@mapNotNull null,
                        content = d.getString("content") ?: "",
                        category = d.getString("category") ?: "",
                        imageUrl = d.getString("imageUrl"),
                        gifUrl = d.getString("gifUrl"),
                        linkUrl = d.getString("linkUrl"),
                        pollQuestion = d.getString("pollQuestion"),
                        pollOptionsJson = d.getString("pollOptionsJson"),
                        createdAt = d.getLong("createdAt") ?: System.currentTimeMillis(),
                        expiresAt = d.getLong("expiresAt") ?: 0L,
                        visibility = VISIBILITY_PUBLIC,
                        originalLanguageCode = orig,
                    )
                }
            }
    }

    /**
     * Reads the unfiltered users/{userId}/requests subcollection. Every field has a default, so
     * this mapNotNull never drops a document.
     */
    fun observeUserRequests(userId: String): Flow<List<CloudServiceRequest>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("requests")
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    CloudServiceRequest(
                        id = d.getString("id") ?: d.id,
                        clientUid = d.getString("clientUid") ?: "",
                        professionalId = d.getString("professionalId") ?: "",
                        professionalName = d.getString("professionalName") ?: "",
                        category = d.getString("category") ?: "",
                        description = d.getString("description") ?: "",
                        status = d.getString("status") ?: "PENDING",
                        isUrgent = d.getBoolean("isUrgent") ?: false,
                        networkId = d.getString("networkId"),
                        instantTotal = d.getLong("instantTotal") ?: 0L,
                        instantCommission = d.getLong("instantCommission") ?: 0L,
                        instantProPayout = d.getLong("instantProPayout") ?: 0L,
                        isInstant = d.getBoolean("isInstant") ?: false,
                        instantPriceRangeMin = d.getLong("instantPriceRangeMin") ?: 0L,
                        instantPriceRangeMax = d.getLong("instantPriceRangeMax") ?: 0L,
                        serviceType = d.getString("serviceType") ?: "",
                        agreedPrice = d.getLong("agreedPrice") ?: 0L,
                        createdAt = d.getLong("createdAt") ?: System.currentTimeMillis(),
                    )
                }
            }
    }

    /**
     * Live view of users/{userId}/notifications, with type defaulting to NEW_REQUEST and isRead to
     * false.
     */
    fun observeUserNotifications(userId: String): Flow<List<CloudNotification>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("notifications")
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    val id = d.getString("id") ?: d.id
                    // Both title and message are required; a document missing either one is left
                    // out of the list.
                    val title = d.getString("title") ?: return@mapNotNull null
                    val message = d.getString("message") ?: return@mapNotNull null
                    CloudNotification(
                        id = id,
                        title = title,
                        message = message,
                        type = d.getString("type") ?: "NEW_REQUEST",
                        timestamp = d.getLong("timestamp") ?: System.currentTimeMillis(),
                        isRead = d.getBoolean("isRead") ?: false,
                        originalLanguageCode = d.getLong("originalLanguageCode") ?: 0L,
                    )
                }
            }
    }

    /**
     * One-shot read that maps through toObjects, so the fields follow CloudNotification's own
     * properties rather than the manual defaults used in observeUserNotifications. ESTIMATE makes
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
     * Live view of users/{userId}/invoices. Title is the only required field, and type defaults to
     * CUSTOMER.
     */
    fun observeUserInvoices(userId: String): Flow<List<CloudInvoice>> {
        val firestore = db ?: return emptyFlow()
        if (userId.isBlank()) return emptyFlow()
        return firestore.collection("users").document(userId).collection("invoices")
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    CloudInvoice(
                        id = d.getString("id") ?: d.id,
                        requestId = d.getString("requestId") ?: "",
                        type = d.getString("type") ?: "CUSTOMER",
                        clientUid = d.getString("clientUid") ?: "",
                        userId = d.getString("userId") ?: "",
                        title = d.getString("title") ?: return@mapNotNull null,
                        description = d.getString("description") ?: "",
                        totalAmount = d.getLong("totalAmount") ?: 0L,
                        commissionAmount = d.getLong("commissionAmount") ?: 0L,
                        date = d.getLong("date") ?: System.currentTimeMillis(),
                        isInstant = d.getBoolean("isInstant") ?: false,
                        locationCity = d.getString("locationCity") ?: "",
                    )
                }
            }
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
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    CloudMarketplaceRequest(
                        id = d.getString("id") ?: d.id,
                        clientId = d.getString("clientId") ?: "",
                        clientName = d.getString("clientName") ?: "",
                        category = d.getString("category") ?: "",
                        description = d.getString("description") ?: "",
                        locationCity = d.getString("locationCity") ?: "",
                        locationAddress = d.getString("locationAddress") ?: "",
                        locationLat = d.getDouble("locationLat") ?: 0.0,
                        locationLng = d.getDouble("locationLng") ?: 0.0,
                        status = d.getString("status") ?: "OPEN",
                        imageUris = d.getString("imageUris") ?: "",
                        createdAt = d.getLong("createdAt") ?: System.currentTimeMillis(),
                        originalLanguageCode = d.getLong("originalLanguageCode") ?: 0L,
                    )
                }
            }
    }

    /**
     * Same mapping as observeQuotesForPro; only the filter field differs, clientUid here and
     * userId there, so a change to the quote fields must be made in both.
     */
    fun observeQuotesForClient(clientUid: String): Flow<List<CloudQuote>> {
        val firestore = db ?: return emptyFlow()
        if (clientUid.isBlank()) return emptyFlow()
        return firestore
            .collection("quotes")
            .whereEqualTo("clientUid", clientUid)
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    CloudQuote(
                        id = d.getString("id") ?: d.id,
                        requestId = d.getString("requestId") ?: "",
                        userId = d.getString("userId") ?: "",
                        userName = d.getString("userName") ?: "",
                        clientUid = d.getString("clientUid") ?: "",
                        priceMin = d.getLong("priceMin") ?: 0L,
                        priceMax = d.getLong("priceMax") ?: 0L,
                        message = d.getString("message") ?: "",
                        status = d.getString("status") ?: QUOTE_SENT,
                        createdAt = d.getLong("createdAt") ?: System.currentTimeMillis(),
                        originalLanguageCode = d.getLong("originalLanguageCode") ?: 0L,
                    )
                }
            }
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
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { d ->
                    CloudQuote(
                        id = d.getString("id") ?: d.id,
                        requestId = d.getString("requestId") ?: "",
                        userId = d.getString("userId") ?: "",
                        userName = d.getString("userName") ?: "",
                        clientUid = d.getString("clientUid") ?: "",
                        priceMin = d.getLong("priceMin") ?: 0L,
                        priceMax = d.getLong("priceMax") ?: 0L,
                        message = d.getString("message") ?: "",
                        status = d.getString("status") ?: QUOTE_SENT,
                        createdAt = d.getLong("createdAt") ?: System.currentTimeMillis(),
                        originalLanguageCode = d.getLong("originalLanguageCode") ?: 0L,
                    )
                }
            }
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
     * Replaces every character that is not an ASCII letter, digit, underscore or hyphen with an
     * underscore, then keeps at most 120 characters. For example, "a b/c" becomes "a_b_c".
     */
    private fun sanitizeDocId(raw: String, fallbackPrefix: String): String {
        val cleaned = raw.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        // Replacement keeps the length, so cleaned is blank only when raw was empty. In that case
        // the id becomes the prefix, an underscore and the current epoch milliseconds; with prefix
        // "req" that is "req_" followed by the millis.
        return if (cleaned.isBlank()) "${fallbackPrefix}_${System.currentTimeMillis()}" else cleaned
    }
}
