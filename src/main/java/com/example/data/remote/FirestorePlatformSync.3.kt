package com.example.data.remote

import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

private const val APP_UPDATES_COLLECTION = "app_updates"
private const val MAINTENANCE_LOCK_DOC_ID = "maintenance_lock"

private const val USERS_COLLECTION = "users"

/**
 * Each method checks in the same order: first the Firestore handle, then the caller's identity,
 * then it builds the document path, which is used both for the operation and for error reporting.
 * Problems come back as Result.failure instead of being thrown, except cancellation.
 */
class FirestorePlatformSync {

    // Referencia principal a Firestore
    private val db: FirebaseFirestore? = FirebaseFirestore.getInstance()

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

}
