/*
 * Mirrors locally stored professionals, reviews, chat messages, before/after projects and
 * appointments into Firestore, and streams the shared ones back as live lists. Every public method
 * first checks the optional Firestore and Auth handles and the signed-in uid. If any is missing,
 * observers return an empty flow and writers return Result.failure without any network call.
 * Writers trim, cap, clamp and whitelist each field, derive the document id with sanitizeDocId,
 * then either create the document or update a subset of its fields, depending on whether it
 * exists.
 */
package com.example.data.remote

import android.content.Context
import android.util.Log
import com.example.R
import com.example.data.local.AppointmentEntity
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.DirectChatMessageEntity
import com.example.data.local.ProProfileTheme
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.ProAvailabilityStatus
import com.example.data.repository.SoluhogarRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Both handles are fixed for the object's life. A null handle sends every method down its
 * early-return path instead of throwing, so callers must check the returned Result. The repository
 * receives what start's collectors observe.
 */
class FirestoreSocialSync private constructor(
    private val db: FirebaseFirestore?,
    private val auth: FirebaseAuth?,
    private val repository: SoluhogarRepository
) {
    /**
     * Runs start's collectors. SupervisorJob keeps one failed stream from stopping the others, and
     * a stream that fails is only logged.
     */
    private val syncScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Log.w("SocialSync", "Social sync stream stopped: ${e.message}") }
    )

    /**
     * Turns an entity id into a document id. Every character outside ASCII letters, digits,
     * underscore and hyphen becomes an underscore, then the result is cut to 120 characters, so
     * "pro 42/ñ" becomes "pro_42__". Replaced characters are never blank, so only an empty input
     * reaches the fallback of prefix, underscore and current epoch millis. Any other input always
     * maps to the same id, so proId fields written by other methods match document ids in
     * professionals.
     */
    private fun sanitizeDocId(raw: String, fallbackPrefix: String): String {
        val clean = raw.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        return clean.ifBlank { "${fallbackPrefix}_${System.currentTimeMillis()}" }
    }

    /**
     * Yields null when Auth is absent, nobody is signed in, or the uid is blank. Writers use it
     * both as a gate and as the owner value stored in userId.
     */
    private fun currentSignedInUid(): String? {
        return auth?.currentUser?.uid?.takeIf { it.isNotBlank() }
    }

    /**
     * Live query over PUBLIC professionals that re-emits on every snapshot change. The sign-in
     * check runs only once, when this is called, so a flow obtained while signed out stays empty
     * after a later sign-in until the method is called again.
     */
    fun observePublicProfessionals(): Flow<List<CloudProfessionalProfile>> {
        val firestore = db ?: return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("professionals")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots()
            .let(::PublicProfessionalsFlow)
    }

    /**
     * Same pattern for reviews, filtered to visibility PUBLIC.
     */
    fun observePublicReviews(): Flow<List<CloudReview>> {
        val firestore = db ?: return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("reviews")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots()
            .let(::PublicReviewsFlow)
    }

    /**
     * Matches the participantUids array that syncDirectChatMessage writes. The uid argument is not
     * compared with the signed-in user, and a blank uid short-circuits to an empty flow.
     */
    fun observeDirectChats(uid: String): Flow<List<CloudDirectChatMessage>> {
        val firestore = db ?: return emptyFlow()
        if (uid.isBlank() || currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("direct_chats")
            .whereArrayContains("participantUids", uid)
            .snapshots()
            .let(::DirectChatsFlow)
    }

    fun observeBeforeAfterProjects(): Flow<List<CloudBeforeAfterProject>> {
        val firestore = db ?: return emptyFlow()
        if (currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("before_after_projects")
            .whereEqualTo("visibility", "PUBLIC")
            .snapshots()
            .let(::BeforeAfterProjectsFlow)
    }

    /**
     * Only the at most four uids stored in participantUids when syncAppointment created the
     * document will see that appointment here.
     */
    fun observeAppointments(uid: String): Flow<List<CloudAppointment>> {
        val firestore = db ?: return emptyFlow()
        if (uid.isBlank() || currentSignedInUid() == null) return emptyFlow()
        return firestore.collection("appointments")
            .whereArrayContains("participantUids", uid)
            .snapshots()
            .let(::AppointmentsFlow)
    }

    /**
     * Keeps the local database in step with the shared social data while a user is signed in:
     * public professionals and reviews, before/after projects, and this user's chats and
     * appointments, each emission merged into the repository. A blank uid starts nothing. The
     * jobs are stopped with CloudSyncRepository.stopUserCloudSync, together with that class's own.
     */
    fun start(uid: String): List<Job> {
        if (uid.isBlank()) return emptyList()
        return listOf(
            syncScope.launch { observePublicProfessionals().collect { repository.mergeCloudProfessionals(it) } },
            syncScope.launch { observePublicReviews().collect { repository.mergeCloudReviews(it) } },
            syncScope.launch { observeDirectChats(uid).collect { repository.mergeCloudDirectMessages(it) } },
            syncScope.launch { observeBeforeAfterProjects().collect { repository.mergeCloudBeforeAfterProjects(it) } },
            syncScope.launch { observeAppointments(uid).collect { repository.mergeCloudAppointments(it) } },
        )
    }

    /**
     * Creates or updates a public professional document. Numbers are clamped and tier and
     * availability are whitelisted, so stored values stay bounded even when the entity holds
     * out-of-range data.
     */
    suspend fun syncProfessionalProfile(
        pro: ProfessionalEntity,
        account: UserAccountEntity? = null,
        languagePreference: String = "ES"
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(pro.id, "pro")
        val path = "professionals/$docId"

        return try {
            // Tier is upper-cased and checked against the allowed set: "premium" becomes PREMIUM
            // and "gold" becomes BASIC. Availability follows the same rule, with AVAILABLE as its
            // fallback.
            val validTier = pro.tier.uppercase().takeIf { it in setOf("BASIC", "PREMIUM", "UNIFIED") } ?: "BASIC"
            val validStatus = pro.availabilityStatus.uppercase()
                .takeIf { it in setOf("AVAILABLE", "BUSY", "OFFLINE") }
                ?: "AVAILABLE"
            // A blank name gets a default, and padEnd guarantees at least two characters before
            // the cap, so "A" is stored as "A " with a trailing space. Business name and category
            // get the same two-character floor.
            val safeName = pro.name.trim().ifBlank { "Profesional CASAFIX" }.padEnd(2, ' ').take(100)
            val businessName = pro.businessName.trim().ifBlank {
                "$safeName Servicios"
            }.padEnd(2, ' ').take(120)
            val safeCategory = pro.category.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60)

            // License and tax id become null when the account is missing or the value is blank.
            // filterValues later drops those nulls, so an update leaves any stored certifications
            // and businessTaxId unchanged rather than clearing them.
            val safeLicense = account?.licenseOrCertificate?.trim()?.ifBlank { null }?.take(200)
            val safeNif = account?.nifCif?.trim()?.ifBlank { null }?.take(40)
            val safeLanguage = languagePreference.trim().ifBlank { "ES" }.take(10)
            val safePhone = pro.phone.trim().take(40)
            val safeBio = pro.bio.trim().take(1000)
            val safePostal = pro.postalCode.trim().take(16)
            val safeNeighborhood = pro.neighborhood.trim().take(120)
            val safeTagline = pro.tagline.trim().take(140)
            // The raw entity theme id is not written directly; ProProfileTheme.fromId resolves it
            // and its id is stored instead.
            val safeProfileThemeId = ProProfileTheme.fromId(pro.profileThemeId).id
            val safeScheduleText = pro.scheduleText.trim().take(160)
            val safeWarrantyText = pro.warrantyText.trim().take(200)
            val safeHighlights = pro.highlights.trim().take(300)

            val docRef = firestore.collection("professionals").document(docId)
            // This read decides between update and set, and so whether the creation-only fields
            // get written.
            val snap = docRef.get().await()
            if (snap.exists()) {
                // userId, proId, verified, visibility and createdAt are left out of this map, so
                // they keep their creation values; update changes only the listed keys.
                val updates = mapOf(
                    "name" to safeName,
                    "businessName" to businessName,
                    "category" to safeCategory,
                    "tier" to validTier,
                    "rating" to pro.rating.coerceIn(0.0, 5.0),
                    "reviewCount" to pro.reviewCount.coerceIn(0, 1_000_000),
                    "hourlyRate" to pro.hourlyRate.coerceIn(0.0, 5000.0),
                    "completedJobs" to pro.completedJobs.coerceIn(0, 1_000_000),
                    "emergency24h" to pro.emergency24h,
                    "phone" to safePhone,
                    "bio" to safeBio,
                    "tagline" to safeTagline,
                    "profileThemeId" to safeProfileThemeId,
                    "scheduleText" to safeScheduleText,
                    "warrantyText" to safeWarrantyText,
                    "highlights" to safeHighlights,
                    "neighborhood" to safeNeighborhood,
                    "postalCode" to safePostal,
                    "certifications" to safeLicense,
                    "businessTaxId" to safeNif,
                    "languagePreference" to safeLanguage,
                    "latitude" to pro.latitude.coerceIn(-90.0, 90.0),
                    "longitude" to pro.longitude.coerceIn(-180.0, 180.0),
                    "availabilityStatus" to validStatus,
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.update(updates).await()
            } else {
                // Verified is set only at creation. It is true when verificationStatus starts with
                // VERIFIED or kycStatus is exactly APPROVED, and false otherwise, including when
                // account is null.
                val isVerified = account?.verificationStatus?.startsWith("VERIFIED") == true ||
                        account?.kycStatus == "APPROVED"
                // A new document records the signed-in uid as owner and is marked PUBLIC, which is
                // the value the observers filter on.
                val data = mapOf(
                    "userId" to uid,
                    "proId" to docId,
                    "name" to safeName,
                    "businessName" to businessName,
                    "category" to safeCategory,
                    "tier" to validTier,
                    "rating" to pro.rating.coerceIn(0.0, 5.0),
                    "reviewCount" to pro.reviewCount.coerceIn(0, 1_000_000),
                    "hourlyRate" to pro.hourlyRate.coerceIn(0.0, 5000.0),
                    "completedJobs" to pro.completedJobs.coerceIn(0, 1_000_000),
                    "emergency24h" to pro.emergency24h,
                    "phone" to safePhone,
                    "bio" to safeBio,
                    "tagline" to safeTagline,
                    "profileThemeId" to safeProfileThemeId,
                    "scheduleText" to safeScheduleText,
                    "warrantyText" to safeWarrantyText,
                    "highlights" to safeHighlights,
                    "neighborhood" to safeNeighborhood,
                    "postalCode" to safePostal,
                    "certifications" to safeLicense,
                    "businessTaxId" to safeNif,
                    "languagePreference" to safeLanguage,
                    "latitude" to pro.latitude.coerceIn(-90.0, 90.0),
                    "longitude" to pro.longitude.coerceIn(-180.0, 180.0),
                    "availabilityStatus" to validStatus,
                    "verified" to isVerified,
                    "visibility" to "PUBLIC",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.set(data).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught and rethrown
            // before the generic clause. Otherwise it would be wrapped in Result.failure and
            // coroutine cancellation would stop propagating. Every writer keeps this order.
            throw e
        } catch (e: Exception) {
            // Any other error, including a failed read, goes to handleFirestoreError with the
            // operation kind and path, and the same exception is returned in the Result.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes only availabilityStatus and updatedAt, using the enum constant's name. If the
     * document does not exist, nothing is written and the call still reports success, so a profile
     * must first be created by syncProfessionalProfile.
     */
    suspend fun syncProfessionalAvailability(proId: String, status: ProAvailabilityStatus): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (currentSignedInUid() == null) return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(proId, "pro")
        val path = "professionals/$docId"
        return try {
            val docRef = firestore.collection("professionals").document(docId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                docRef.update(
                    mapOf(
                        "availabilityStatus" to status.name,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Always uses set without merge, so calling again with the same review id replaces the whole
     * document, including createdAt.
     */
    suspend fun syncReview(review: ReviewEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(review.id, "rev")
        val path = "reviews/$docId"

        return try {
            val safeComment = review.comment.trim().ifBlank { "Servicio valorado." }.take(1000)
            val safeTitle = review.serviceTitle.trim().ifBlank { "Reparación del hogar" }.take(160)
            val data = mapOf(
                "userId" to uid,
                "proId" to sanitizeDocId(review.proId, "pro"),
                "clientName" to review.clientName.trim().ifBlank { "Cliente Verificado" }.take(100),
                "rating" to review.rating.coerceIn(1, 5),
                "comment" to safeComment,
                "serviceTitle" to safeTitle,
                "verifiedClient" to review.isVerifiedClient,
                "visibility" to "PUBLIC",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            firestore.collection("reviews").document(docId).set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Each message is its own document keyed by the message id. Grouping into a conversation
     * relies on the conversationId field, not on the document path.
     */
    suspend fun syncDirectChatMessage(
        message: DirectChatMessageEntity,
        extraParticipantUids: List<String> = emptyList()
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(message.id, "msg")
        val path = "direct_chats/$docId"

        return try {
            // The signed-in uid always comes first, then blanks are dropped, duplicates removed
            // and the list cut to four. For example, u1 with extras u2, blank, u1, u3, u4, u5
            // gives u1, u2, u3, u4, so u5 never sees the message through observeDirectChats.
            val participants = (listOf(uid) + extraParticipantUids.filter { it.isNotBlank() })
                .distinct()
                .take(4)
            // Any role other than CLIENT or PRO after upper-casing, such as ADMIN, is stored as
            // CLIENT.
            val safeRole = message.senderRole.uppercase()
                .takeIf { it in setOf("CLIENT", "PRO") } ?: "CLIENT"
            // A null or blank requestId becomes null, and filterValues then drops the key, as it
            // does for the optional text and language fields below.
            val safeRequestId = message.requestId?.takeIf { it.isNotBlank() }?.let { sanitizeDocId(it, "req") }
            val safeConversationId = sanitizeDocId(message.conversationId, "conv")
            val data = mapOf(
                "userId" to uid,
                "participantUids" to participants,
                "conversationId" to safeConversationId,
                "proId" to sanitizeDocId(message.proId, "pro"),
                "proName" to message.proName.trim().ifBlank { "Profesional" }.take(120),
                "clientName" to message.clientName.trim().ifBlank { "Cliente" }.take(100),
                "requestId" to safeRequestId,
                "requestTitle" to message.requestTitle?.trim()?.takeIf { it.isNotBlank() }?.take(160),
                "senderRole" to safeRole,
                "content" to message.messageText.trim().ifBlank { "Mensaje" }.take(2000),
                "translatedContent" to message.translatedText?.trim()?.takeIf { it.isNotBlank() }?.take(2000),
                "sourceLanguageCode" to message.sourceLanguageCode?.trim()?.takeIf { it.isNotBlank() }?.take(10),
                "targetLanguageCode" to message.targetLanguageCode?.trim()?.takeIf { it.isNotBlank() }?.take(10),
                "read" to message.isRead,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            firestore.collection("direct_chats").document(docId).set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Creates or updates a before/after project. On update only display fields and updatedAt
     * change, while owner, proId, proName, visibility and createdAt keep their first values.
     */
    suspend fun syncBeforeAfterProject(project: BeforeAfterProjectEntity): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(project.id, "proj")
        val path = "before_after_projects/$docId"

        return try {
            val safeTitle = project.title.trim().ifBlank { "Proyecto de reparación" }.padEnd(2, ' ').take(140)
            val safeCategory = project.category.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60)
            val docRef = firestore.collection("before_after_projects").document(docId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                // The update repeats the creation caps and defaults, so blank duration and cost
                // get the same fixed display texts on both paths.
                docRef.update(
                    mapOf(
                        "title" to safeTitle,
                        "category" to safeCategory,
                        "description" to project.description.trim().take(1500),
                        "beforeImageUrl" to project.beforeImageUrl.trim().take(1000),
                        "afterImageUrl" to project.afterImageUrl.trim().take(1000),
                        "durationText" to project.durationText.trim().ifBlank { "1 Día" }.take(60),
                        "costText" to project.costText.trim().ifBlank { "120 €" }.take(60),
                        "clientRating" to project.clientRating.coerceIn(0.0, 5.0),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                val data = mapOf(
                    "userId" to uid,
                    "proId" to sanitizeDocId(project.proId, "pro"),
                    "proName" to project.proName.trim().ifBlank { "Profesional Verificado" }.take(120),
                    "title" to safeTitle,
                    "category" to safeCategory,
                    "description" to project.description.trim().take(1500),
                    "beforeImageUrl" to project.beforeImageUrl.trim().take(1000),
                    "afterImageUrl" to project.afterImageUrl.trim().take(1000),
                    "durationText" to project.durationText.trim().ifBlank { "1 Día" }.take(60),
                    "costText" to project.costText.trim().ifBlank { "120 €" }.take(60),
                    "clientRating" to project.clientRating.coerceIn(0.0, 5.0),
                    "visibility" to "PUBLIC",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(data).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Creates or updates an appointment shared by the signed-in user and up to three others, using
     * the same participant rule as chat messages. Participants, names, address, category and
     * requestId are set only at creation. Later calls change status, notes, reminder flag, date
     * and time slot, and only while the stored status is not terminal.
     */
    suspend fun syncAppointment(
        apt: AppointmentEntity,
        extraParticipantUids: List<String> = emptyList()
    ): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val uid = currentSignedInUid() ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(apt.id, "apt")
        val path = "appointments/$docId"

        return try {
            val participants = (listOf(uid) + extraParticipantUids.filter { it.isNotBlank() })
                .distinct()
                .take(4)
            // An unknown status such as "pending" is stored as CONFIRMADA.
            val validStatus = apt.status.uppercase().takeIf { it in setOf("PROGRAMADA", "CONFIRMADA", "EN_CURSO", "COMPLETADA", "CANCELADA") } ?: "CONFIRMADA"
            // Only the four-two-two digit shape is checked; any other text is replaced by a fixed
            // fallback string.
            val safeDateStr = apt.dateDisplay.trim().takeIf { it.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) } ?: "2026-12-01"

            val docRef = firestore.collection("appointments").document(docId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                // A missing status field reads as empty text, which counts as non-terminal, so
                // such a document is still updated.
                val current = snap.getString("status") ?: ""
                // Completed or cancelled appointments are left untouched
                if (current != "COMPLETADA" && current != "CANCELADA") {
                    // A negative appointmentDate is stored as 0, and a blank time slot gets a
                    // default range.
                    docRef.update(
                        mapOf(
                            "status" to validStatus,
                            "notes" to apt.notes.trim().take(1000),
                            "reminderDismissed" to apt.isReminderDismissed,
                            "appointmentDateMillis" to apt.appointmentDate.coerceAtLeast(0L),
                            "dateDisplay" to safeDateStr,
                            "timeSlot" to apt.timeSlot.trim().ifBlank { "10:00 - 12:00" }.take(40),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }
            } else {
                // The request id is sanitized only when present; otherwise filterValues leaves the
                // key out.
                val safeReqId = apt.requestId?.takeIf { it.isNotBlank() }?.let { sanitizeDocId(it, "req") }
                val data = mapOf(
                    "userId" to uid,
                    "participantUids" to participants,
                    "requestId" to safeReqId,
                    "serviceTitle" to apt.serviceTitle.trim().ifBlank { "Cita de reparación" }.take(160),
                    "category" to apt.category.trim().ifBlank { "plumbing" }.padEnd(2, ' ').take(60),
                    "clientName" to apt.clientName.trim().ifBlank { "Cliente" }.take(100),
                    "clientAddress" to apt.clientAddress.trim().take(200),
                    "proId" to sanitizeDocId(apt.proId, "pro"),
                    "proName" to apt.proName.trim().ifBlank { "Profesional" }.take(120),
                    "appointmentDateMillis" to apt.appointmentDate.coerceAtLeast(0L),
                    "dateDisplay" to safeDateStr,
                    "timeSlot" to apt.timeSlot.trim().ifBlank { "10:00 - 12:00" }.take(40),
                    "notes" to apt.notes.trim().take(1000),
                    "status" to validStatus,
                    "reminderDismissed" to apt.isReminderDismissed,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.set(data).await()
            }
            // A skipped terminal update and a fresh set both end here, so the Result does not say
            // whether anything was written.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Changes only the status field. An unknown value becomes CONFIRMADA, and a missing document
     * is a silent success. A document already COMPLETADA or CANCELADA keeps its status, so a
     * cancelled appointment cannot be reopened through this method.
     */
    suspend fun updateCloudAppointmentStatus(id: String, newStatus: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (currentSignedInUid() == null) return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(id, "apt")
        val path = "appointments/$docId"

        return try {
            val validStatus = newStatus.uppercase()
                .takeIf { it in setOf("PROGRAMADA", "CONFIRMADA", "EN_CURSO", "COMPLETADA", "CANCELADA") } ?: "CONFIRMADA"
            val docRef = firestore.collection("appointments").document(docId)
            val snap = docRef.get().await()
            if (snap.exists()) {
                val current = snap.getString("status") ?: ""
                if (current != "COMPLETADA" && current != "CANCELADA") {
                    docRef.update(
                        mapOf(
                            "status" to validStatus,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Deletes without reading the document or checking its status. Firestore reports success even
     * when the document is already absent, so repeated calls all succeed.
     */
    suspend fun deleteCloudAppointment(id: String): Result<Unit> {
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        if (currentSignedInUid() == null) return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val docId = sanitizeDocId(id, "apt")
        val path = "appointments/$docId"

        return try {
            firestore.collection("appointments").document(docId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Initializes the default FirebaseApp if none exists, then opens the database named by the
         * firestore_database_id string resource. runCatching turns any failure into null, which
         * puts the instance into its no-op mode.
         */
        private fun createFirestore(context: Context): FirebaseFirestore? = runCatching {
            val appContext = context.applicationContext
            if (FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseApp.initializeApp(appContext)
            }
            val databaseId = appContext.getString(R.string.firestore_database_id)
            FirebaseFirestore.getInstance(databaseId)
        }.getOrNull()

        /**
         * Repeats the initialization guard because either factory may make the first Firebase call
         * in the process. Any failure yields null.
         */
        private fun createAuth(context: Context): FirebaseAuth? = runCatching {
            val appContext = context.applicationContext
            if (FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseApp.initializeApp(appContext)
            }
            FirebaseAuth.getInstance()
        }.getOrNull()
    }

    /**
     * createFirestore runs before createAuth, and the shared getApps check keeps the second call
     * from initializing the app again.
     */
    constructor(context: Context, repository: SoluhogarRepository) :
        this(createFirestore(context), createAuth(context), repository)
}
