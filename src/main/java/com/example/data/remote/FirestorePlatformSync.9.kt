/*
 * Mirrors a quote's acceptance into Firestore and streams a user's cloud quote templates. Both
 * methods share one Firestore handle resolved at construction. The update reads the quote, checks
 * it, and only then writes. When Firestore is unavailable, the update returns a failure and the
 * observer returns an empty flow.
 */
package com.example.data.remote

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class FirestorePlatformSync(
    context: Context? = null
) {
 
    /**
     * Null when the bootstrap yields no Firebase instance, so each method checks it before
     * touching Firestore.
     */
    private val db: FirebaseFirestore? = FirebaseBootstrap.get(context)?.firestore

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
        // Every snapshot re-emits the whole list, and documents that do not convert are dropped by
        // mapNotNull.
        return firestore.collection("users")
            .document(uid)
            .collection("quote_templates")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc -> doc.toObject(CloudQuoteTemplate::class.java) }
            }
    }

}
