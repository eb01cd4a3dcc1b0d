/*
 * Pushes forum post changes to the Firestore forum_posts collection: an upvote and a deletion.
 * Both methods fail fast when Firestore is absent or no user is signed in. They turn the post id
 * into a safe document id and await the task. Cancellation is rethrown, and other errors go
 * through handleFirestoreError before being returned as a failed Result.
 */
package com.example.data.remote

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file is an excerpt: part 6 of 9 of FirestorePlatformSync. It holds the forum post upvote sync and the cloud forum post deletion.
// Members used here and declared in other parts:
//   private fun sanitizeDocId(raw: String, fallbackPrefix: String): String
//   private fun currentSignedInUid(): String?
class FirestorePlatformSync(
    private val db: FirebaseFirestore?
) {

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
}
