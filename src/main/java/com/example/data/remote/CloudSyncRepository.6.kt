/*
 * Pushes forum posts and admin replies from local entities to the Firestore forum_posts
 * collection. Each method first needs both a Firestore instance and a signed-in Firebase user,
 * then clamps the incoming values before writing. Both methods report failure in the returned
 * Result instead of throwing, except when the coroutine is cancelled.
 */
package com.example.data.remote

import com.example.data.local.ForumPostEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Either dependency may be null, and then every call returns a failure without touching the
 * network.
 */
class CloudSyncRepository(
    private val db: FirebaseFirestore?,
    private val auth: FirebaseAuth?,
) {
    /**
     * Creates or updates a forum post in Firestore.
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
            // An existing post is merged so adminReply, status, visibility, upvotes and createdAt
            // are kept.
            val docRef = firestore.collection("forum_posts").document(safeDocId)
            firestore.runTransaction { tx ->
                if (tx.get(docRef).exists()) {
                    tx.set(docRef, postMap - setOf("status", "visibility", "upvotes", "createdAt"), SetOptions.merge())
                } else {
                    tx.set(docRef, postMap)
                }
                Unit
            }.await()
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
            ).filterValues { it != null }
            // Firestore update fails when the document does not exist, which lands in the catch
            // below.
            firestore.collection("forum_posts")
                .document(safeDocId)
                .update(updateMap as Map<String, Any>)
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

}
