/*
 * Stand-in for the Firebase Authentication library (com.google.firebase:firebase-auth), which Maven
 * Central does not serve; it is not the real sign-in service and checks no credential with any
 * server. Nobody is signed in until signInWithCredential is given a Google ID token: the user is
 * then read from the token's claims (sub as uid, email, email_verified) and stays signed in, in
 * memory, until signOut or the end of the process.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject

class FirebaseAuth private constructor(private val app: FirebaseApp) {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val user = credential.user()
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        // A FirebaseApp created anew under the same name (after a reset) starts signed out.
        @JvmStatic
        fun getInstance(): FirebaseAuth = synchronized(instances) {
            val app = FirebaseApp.getInstance()
            instances[app.name]?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instances[app.name] = it }
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val isEmailVerified: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential internal constructor() {
    internal abstract fun user(): FirebaseUser
}

object GoogleAuthProvider {
    /** The access token is not needed: the user comes from the ID token alone. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = object : AuthCredential() {
        override fun user(): FirebaseUser {
            // An ID token is a JWT: header.payload.signature, each part base64url-encoded.
            val payload = idToken?.split('.')?.getOrNull(1)
                ?: throw IllegalArgumentException("The supplied auth credential is malformed.")
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            val uid = claims.optString("sub").takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("The supplied auth credential has no subject.")
            return FirebaseUser(
                uid = uid,
                email = claims.optString("email").takeIf { it.isNotBlank() },
                isEmailVerified = claims.optBoolean("email_verified", false),
            )
        }
    }
}
