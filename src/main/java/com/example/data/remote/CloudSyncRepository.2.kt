/*
 * Writes the local account profile to the Firestore document users/{uid} of the signed-in Firebase
 * user and reports the outcome as a Result instead of throwing. The document is read first: if it
 * exists, only the editable profile fields are updated; otherwise a full document is created with
 * a checked role, status fields and creation timestamps. Cut lengths on the text fields are the
 * same on both paths.
 */
package com.example.data.remote

import com.example.data.local.UserAccountEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Both dependencies are nullable, so each call checks them before touching Firestore.
 */
class CloudSyncRepository(private val db: FirebaseFirestore?, private val auth: FirebaseAuth?) {

    /**
     * Sincroniza el perfil local con Firestore `users/{uid}`.
     * Crea el documento si no existe, o actualiza campos editables.
     */
    suspend fun syncUserProfile(account: UserAccountEntity): Result<Unit> {
        // A missing Firestore, FirebaseAuth or signed-in user each end in a failed Result, not an
        // exception.
        val firestore = db ?: return Result.failure(IllegalStateException("Firestore no disponible"))
        val firebaseAuth = auth ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val uid =
            firebaseAuth.currentUser?.uid
                ?: return Result.failure(IllegalStateException("Sesión Firebase no autenticada"))
        val path = "users/$uid"
        try {
            val docRef = firestore.collection("users").document(uid)
            // This read alone decides between updating and creating the document.
            val snap = docRef.get().await()
            // Trimming comes before the blank check, so "   " becomes "Usuario EXAMPLEAPP"; longer
            // names are cut to 100 characters.
            val safeName = account.name.trim().ifBlank { "Usuario EXAMPLEAPP" }.take(100)
            if (snap.exists()) {
                // The update leaves role, email, the status fields and createdAt as they are.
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
                // ADMIN survives only when the signed-in email equals account.email exactly
                // (case-sensitive, untrimmed); any other email downgrades it to CLIENT.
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
            // Rethrown so coroutine cancellation is not turned into a failed Result.
            throw e
        } catch (e: Exception) {
            // Other errors are passed to handleFirestoreError with the write type and path, then
            // returned as a failure.
            handleFirestoreError(e, OperationType.WRITE, path)
            return Result.failure(e)
        }
    }

}
