/*
 * Turns Google or Facebook sign-in into a SocialAuthProfile and reports the outcome through caller
 * callbacks. For Google, signInWithGoogle resolves a web client ID and asks Credential Manager for
 * a Sign in with Google credential. If no credential exists, it retries with a Google ID option,
 * and extractGoogleProfile turns the returned ID token into a profile. For Facebook,
 * launchFacebookOAuthOrFallback opens a browser OAuth dialog whose redirect URI is the custom
 * callback that parseCallbackUri reads. Paths that yield no profile end in the caller's in-app
 * chooser callback; user cancellation has its own callback.
 */
package com.example.ui.auth

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.example.util.PlatformActionHelper
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException

/**
 * Centraliza autenticación real con redes sociales para SoluHogar.
 * Estrategia:
 * - Google: usa Credential Manager (Sign in with Google).
 * - Facebook: abre el flujo OAuth configurado (si existe App ID), y cae al chooser interno como respaldo stable.
 */
object SocialAuthManager {
    private const val TAG = "SocialAuthManager"

    /**
     * Provider tags stored in SocialAuthProfile.provider; parseCallbackUri maps query values onto
     * these, and Google sign-in always uses GOOGLE.
     */
    const val PROVIDER_GOOGLE = "GOOGLE"
    const val PROVIDER_FACEBOOK = "FACEBOOK"

    /**
     * 24 random bytes encode to 32 URL-safe Base64 characters with no padding or line breaks; each
     * credential request gets a fresh nonce.
     */
    private fun generateSecureRandomNonce(byteLength: Int = 24): String {
        val bytes = ByteArray(byteLength)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /**
     * Parsea callback OAuth:
     * soluhogar://auth-callback?provider=google&email=user@example.com&name=...&phone=...
     */
    fun parseCallbackUri(uri: Uri?): SocialAuthProfile? {
        if (uri == null) return null
        // Only URIs whose scheme and host both match, ignoring case, count as callbacks; anything
        // else returns null so the caller can treat the URI as unrelated.
        if (!uri.scheme.equals("soluhogar", ignoreCase = true) || !uri.host.equals("auth-callback", ignoreCase = true)) {
            return null
        }

        // For example, "google" becomes "GOOGLE", while a missing or unknown value such as
        // "twitter" falls back to FACEBOOK.
        val provider = uri.getQueryParameter("provider")?.uppercase()
            ?.takeIf { it == PROVIDER_GOOGLE || it == PROVIDER_FACEBOOK }
            ?: PROVIDER_FACEBOOK
        val email = uri.getQueryParameter("email")?.trim().orEmpty()
        val name = uri.getQueryParameter("name")?.trim().orEmpty()
        val phone = uri.getQueryParameter("phone")?.trim().orEmpty()

        // Email is the only required field; name and phone may end up empty.
        if (email.isBlank()) return null
        return SocialAuthProfile(
            provider = provider,
            fullName = name.ifBlank { email.substringBefore("@").replace(".", " ").trim() },
            email = email,
            phone = phone
        )
    }

    /**
     * Resuelve el Google "Web server client ID" (a veces llamado serverClientId u WEB_CLIENT_ID)
     * Prioriza el valor configurado en código y, si está vacío, lo lee del XML auto-generado por google-services.json
     * (default_web_client_id).
     */
    private fun resolveGoogleWebClientId(context: Context): String {
        val buildConfigId = "".trim()
        // A non-blank value set in code wins over the resource lookup below.
        if (buildConfigId.isNotBlank()) {
            return buildConfigId
        }
        // getIdentifier returns 0 when the string resource is absent, which yields an empty ID and
        // sends signInWithGoogle straight to the chooser.
        val resId = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        return if (resId != 0) {
            context.getString(resId).trim()
        } else {
            ""
        }
    }

    /**
     * Flujo nativo de Google usando Credential Manager cuando hay client ID.
     * En cualquier error cae a elección interna.
     */
    suspend fun signInWithGoogle(
        context: Context,
        onSuccess: (SocialAuthProfile) -> Unit,
        onShowInAppAccountChooser: () -> Unit,
        onCancelled: () -> Unit
    ) {
        val clientId = resolveGoogleWebClientId(context)
        // Without a client ID, Credential Manager is never called.
        if (clientId.isBlank()) {
            onShowInAppAccountChooser()
            return
        }

        try {
            val manager = CredentialManager.create(context)
            val mutableContext = MutableContextWrapper(context)
            val googleIdOption = GetSignInWithGoogleOption.Builder(clientId)
                .setNonce(generateSecureRandomNonce())
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            // Suspends until the user picks an account or the request fails; each failure type is
            // routed by the catch blocks below.
            val response = manager.getCredential(mutableContext, request)
            val profile = extractGoogleProfile(response.credential)
            if (profile != null) {
                onSuccess(profile)
            } else {
                onShowInAppAccountChooser()
            }
        } catch (_: GetCredentialCancellationException) {
            onCancelled()
        } catch (_: NoCredentialException) {
            // When the first request finds no credential, a second request uses GetGoogleIdOption
            // with setFilterByAuthorizedAccounts(false), so accounts not previously authorized can
            // also be offered.
            try {
                val manager = CredentialManager.create(context)
                val mutableContext = MutableContextWrapper(context)
                val fallbackGoogleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(clientId)
                    .setNonce(generateSecureRandomNonce())
                    .build()
                val fallbackReq = GetCredentialRequest.Builder()
                    .addCredentialOption(fallbackGoogleIdOption)
                    .build()
                val fallbackResp = manager.getCredential(mutableContext, fallbackReq)
                val profile = extractGoogleProfile(fallbackResp.credential)
                if (profile != null) onSuccess(profile) else onShowInAppAccountChooser()
            } catch (_: GetCredentialCancellationException) {
                onCancelled()
            } catch (ce: CancellationException) {
                // Coroutine cancellation is rethrown so the catch-all Throwable below does not
                // swallow it and the caller's coroutine stops.
                throw ce
            } catch (exFallback: Throwable) {
                // Any other failure of the retry is only logged, and the user gets the in-app
                // chooser.
                Log.w(TAG, "CredentialManager fallback unavailable: ${exFallback.message}")
                onShowInAppAccountChooser()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Throwable) {
            Log.w(TAG, "CredentialManager unavailable on device/emulator: ${ex.message}")
            onShowInAppAccountChooser()
        }
    }

    private fun extractGoogleProfile(credential: Credential): SocialAuthProfile? {
        // Only Google ID token credentials are parsed; other credential types and parse failures
        // return null, which callers turn into the chooser.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            try {
                val idTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // The credential id is used as the email.
                val email = idTokenCredential.id.trim()
                // The name comes from displayName, then from the given and family names joined by
                // a space, then from the email's local part; for example, a null displayName with
                // givenName "Ana" and no familyName gives "Ana".
                val name = idTokenCredential.displayName?.takeIf { it.isNotBlank() }
                    ?: listOfNotNull(idTokenCredential.givenName, idTokenCredential.familyName)
                        .joinToString(" ")
                        .ifBlank { email.substringBefore("@") }
                val phone = idTokenCredential.phoneNumber.orEmpty()
                return SocialAuthProfile(
                    provider = PROVIDER_GOOGLE,
                    fullName = name,
                    email = email,
                    phone = phone,
                    idToken = idTokenCredential.idToken
                )
            } catch (e: GoogleIdTokenParsingException) {
                Log.e(TAG, "Invalid Google ID Token", e)
            }
        }
        return null
    }

    /** Limpia sesión del credential store (solo Google; sin impacto en Facebook). */
    suspend fun clearCredentialState(context: Context) {
        // Any failure while clearing is discarded, so the caller gets no signal about whether
        // state was cleared.
        runCatching {
            val manager = CredentialManager.create(context)
            manager.clearCredentialState(ClearCredentialStateRequest())
        }
    }

    /**
     * Lanza OAuth de Facebook si hay App ID de Facebook; si no, respaldo al selector interno.
     */
    fun launchFacebookOAuthOrFallback(
        context: Context,
        onShowInAppChooser: () -> Unit
    ) {
        val fbAppId = "".trim()
        // With a blank App ID, no browser is opened and the in-app chooser is shown.
        if (fbAppId.isBlank()) {
            onShowInAppChooser()
            return
        }
        // Requests a token response and redirects to the callback URI with provider=facebook,
        // which parseCallbackUri maps to FACEBOOK.
        val authUri = Uri.parse("https://www.facebook.com/v19.0/dialog/oauth")
            .buildUpon()
            .appendQueryParameter("client_id", fbAppId)
            .appendQueryParameter("redirect_uri", "soluhogar://auth-callback?provider=facebook")
            .appendQueryParameter("scope", "public_profile,email")
            .appendQueryParameter("response_type", "token")
            .build()
        val intent = Intent(Intent.ACTION_VIEW, authUri)
        // If the activity cannot be started, the in-app chooser is shown instead.
        val launched = PlatformActionHelper.safeStartActivity(context, intent)
        if (!launched) onShowInAppChooser()
    }
}
