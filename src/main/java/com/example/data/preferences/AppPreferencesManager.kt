/*
 * Persists appearance settings, the notification switch, an admin broadcast, a maintenance lock,
 * dispatched notification ids and the signed-in session in two private SharedPreferences files.
 * Every read failure becomes a fixed default, and every write failure is silently dropped. Simple
 * settings are stored as id strings or booleans; the broadcast, the lock and the session are
 * stored as JSON objects, and the notification ids as a JSON array. The session JSON is encrypted
 * and signed through CybersecurityEngine, and its decrypted form is cached in memory, keyed by the
 * exact stored ciphertext and signature. Every public method is @Synchronized on this object, so
 * calls from different threads run one at a time and the cache is only touched under that lock.
 */
package com.example.data.preferences

import android.content.Context
import com.example.data.security.CybersecurityEngine
import com.example.ui.theme.AppCornerStyle
import com.example.ui.theme.AppFontStyle
import com.example.ui.theme.AppThemePalette
import com.example.ui.theme.AppVisualDensity
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AppPreferencesManager {
    /**
     * Despite its name, this file holds everything except the session, including the broadcast,
     * the maintenance lock and the dispatched ids. The session file holds only the encrypted
     * payload and its signature.
     */
    private const val PREFS_APPEARANCE = "soluhogar_app_preferences"
    private const val PREFS_SESSION = "soluhogar_secure_session_prefs"

    private const val KEY_THEME_PALETTE_ID = "theme_palette_id"
    private const val KEY_SCREEN_MODE = "theme_screen_mode" // AUTO, LIGHT, DARK
    private const val KEY_FONT_STYLE_ID = "theme_font_style_id"
    private const val KEY_CORNER_STYLE_ID = "theme_corner_style_id"
    private const val KEY_VISUAL_DENSITY_ID = "theme_visual_density_id"
    private const val KEY_BG_NOTIFICATIONS_ENABLED = "background_notifications_enabled"
    private const val KEY_ADMIN_BROADCAST_JSON = "admin_broadcast_json_v1"
    private const val KEY_DISMISSED_BROADCAST_ID = "dismissed_admin_broadcast_id_v1"
    private const val KEY_MAINTENANCE_LOCK_JSON = "app_maintenance_lock_json_v1"
    private const val KEY_DISPATCHED_NOTIF_IDS = "dispatched_notif_ids"
    /**
     * Caps the dispatched-id list by dropping the oldest ids, so a key older than the newest 120
     * can be reported as new again.
     */
    private const val MAX_TRACKED_NOTIF_IDS = 120

    private const val KEY_ENC_SESSION_PAYLOAD = "encrypted_active_session_v1"
    private const val KEY_SESSION_HMAC = "active_session_hmac_v1"
    /**
     * Passed unchanged to both signing and verification, so a payload is always checked under the
     * same scope it was signed with.
     */
    private const val SESSION_HMAC_SCOPE = "SOLUHOGAR_ACTIVE_SESSION_V1"

    // Last decrypted session, reused while the stored payload and signature stay unchanged
    private data class CachedSessionEntry(
        val encryptedPayload: String,
        val hmacSignature: String,
        val session: StoredUserSession
    )
    /**
     * Written by the session save, load and clear methods. A hit requires both the ciphertext and
     * the signature read from preferences to equal the cached strings exactly, so any change to
     * either forces a full decrypt and verify.
     */
    @Volatile
    private var cachedSessionEntry: CachedSessionEntry? = null

    /**
     * Stored strings for the three-state screen mode; a null Boolean in the public API maps to
     * AUTO.
     */
    private const val MODE_AUTO = "AUTO"
    private const val MODE_LIGHT = "LIGHT"
    private const val MODE_DARK = "DARK"

    /**
     * Resolves the stored id through AppThemePalette.fromId, and falls back to the navy palette
     * when no id is stored or reading the preferences throws.
     */
    @Synchronized
    fun loadThemePalette(context: Context): AppThemePalette {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY_THEME_PALETTE_ID, AppThemePalette.SOLUHOGAR_NAVY.id)
            AppThemePalette.fromId(id)
        } catch (e: Exception) {
            AppThemePalette.SOLUHOGAR_NAVY
        }
    }

    /**
     * Uses apply, which updates the in-memory preferences at once and writes to disk in the
     * background. The other appearance setters use a blocking commit whose result is ignored.
     */
    @Synchronized
    fun saveThemePalette(context: Context, palette: AppThemePalette) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_THEME_PALETTE_ID, palette.id).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Returns null only for AUTO and true only for DARK. A missing value (whose default is LIGHT,
     * not AUTO), any unrecognized string and any error all give false.
     */
    @Synchronized
    fun loadDarkMode(context: Context): Boolean? {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val modeStr = prefs.getString(KEY_SCREEN_MODE, MODE_LIGHT)
            when (modeStr) {
                MODE_AUTO -> null
                MODE_DARK -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Inverse of loadDarkMode, so saving a just-loaded value stores the same string for all three
     * states.
     */
    @Synchronized
    fun saveDarkMode(context: Context, dark: Boolean?) {
        try {
            val modeStr = when (dark) {
                true -> MODE_DARK
                false -> MODE_LIGHT
                null -> MODE_AUTO
            }
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_SCREEN_MODE, modeStr).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Resolves the stored id through AppFontStyle.fromId, with CLASSIC used when nothing is stored
     * or the read throws.
     */
    @Synchronized
    fun loadFontStyle(context: Context): AppFontStyle {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            AppFontStyle.fromId(prefs.getString(KEY_FONT_STYLE_ID, AppFontStyle.CLASSIC.id))
        } catch (e: Exception) {
            AppFontStyle.CLASSIC
        }
    }

    @Synchronized
    fun saveFontStyle(context: Context, style: AppFontStyle) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_FONT_STYLE_ID, style.id).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Same pattern as the font style, with BALANCED as the fallback.
     */
    @Synchronized
    fun loadCornerStyle(context: Context): AppCornerStyle {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            AppCornerStyle.fromId(prefs.getString(KEY_CORNER_STYLE_ID, AppCornerStyle.BALANCED.id))
        } catch (e: Exception) {
            AppCornerStyle.BALANCED
        }
    }

    @Synchronized
    fun saveCornerStyle(context: Context, cornerStyle: AppCornerStyle) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_CORNER_STYLE_ID, cornerStyle.id).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Same pattern as the font style, with STANDARD as the fallback.
     */
    @Synchronized
    fun loadVisualDensity(context: Context): AppVisualDensity {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            AppVisualDensity.fromId(prefs.getString(KEY_VISUAL_DENSITY_ID, AppVisualDensity.STANDARD.id))
        } catch (e: Exception) {
            AppVisualDensity.STANDARD
        }
    }

    @Synchronized
    fun saveVisualDensity(context: Context, density: AppVisualDensity) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_VISUAL_DENSITY_ID, density.id).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Notifications count as enabled both when the flag was never written and when reading fails.
     */
    @Synchronized
    fun isBackgroundNotificationsEnabled(context: Context): Boolean {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.getBoolean(KEY_BG_NOTIFICATIONS_ENABLED, true)
        } catch (e: Exception) {
            true
        }
    }

    @Synchronized
    fun setBackgroundNotificationsEnabled(context: Context, enabled: Boolean) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_BG_NOTIFICATIONS_ENABLED, enabled).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Returns null when nothing is stored, the JSON cannot be parsed, isActive is false or
     * missing, or the message is blank after trimming. Otherwise missing fields get defaults and
     * the result is always marked active.
     */
    @Synchronized
    fun loadAdminBroadcast(context: Context): AdminBroadcastMessage? {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val jsonStr = prefs.getString(KEY_ADMIN_BROADCAST_JSON, null)
            if (jsonStr.isNullOrBlank()) return null
            val obj = JSONObject(jsonStr)
            val isActive = obj.optBoolean("isActive", false)
            val msg = obj.optString("message", "").trim()
            if (!isActive || msg.isBlank()) return null
            // The message is trimmed on read even though it is saved as given, so "  Hola " saved
            // reads back as "Hola".
            AdminBroadcastMessage(
                id = obj.optString("id", ""),
                title = obj.optString("title", "Aviso de Dirección SOLUHOGAR"),
                message = msg,
                category = obj.optString("category", "AVISO"),
                sentBy = obj.optString("sentBy", ""),
                sentAtMillis = obj.optLong("sentAtMillis", 0L),
                isActive = true
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A null, inactive or blank-message broadcast deletes the stored JSON instead of writing it.
     * These are exactly the cases loadAdminBroadcast would reject anyway, so clearing and loading
     * agree.
     */
    @Synchronized
    fun saveAdminBroadcast(context: Context, broadcast: AdminBroadcastMessage?) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            if (broadcast == null || !broadcast.isActive || broadcast.message.isBlank()) {
                prefs.edit().remove(KEY_ADMIN_BROADCAST_JSON).apply()
                return
            }
            val obj = JSONObject().apply {
                put("id", broadcast.id)
                put("title", broadcast.title)
                put("message", broadcast.message)
                put("category", broadcast.category)
                put("sentBy", broadcast.sentBy)
                put("sentAtMillis", broadcast.sentAtMillis)
                put("isActive", true)
            }
            prefs.edit().putString(KEY_ADMIN_BROADCAST_JSON, obj.toString()).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Returns an empty string when nothing was dismissed or on error. Only one dismissed id is
     * ever kept.
     */
    @Synchronized
    fun loadDismissedBroadcastId(context: Context): String {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.getString(KEY_DISMISSED_BROADCAST_ID, "") ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Blank ids are ignored, so a dismissal cannot be cleared through this method; each new id
     * overwrites the previous one.
     */
    @Synchronized
    fun markBroadcastDismissed(context: Context, broadcastId: String) {
        if (broadcastId.isBlank()) return
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_DISMISSED_BROADCAST_ID, broadcastId).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Unlike markBroadcastDismissed, a null or blank id removes the stored dismissal, so the next
     * broadcast is shown again.
     */
    @Synchronized
    fun saveDismissedBroadcastId(context: Context, broadcastId: String?) {
        if (!broadcastId.isNullOrBlank()) return markBroadcastDismissed(context, broadcastId)
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            prefs.edit().remove(KEY_DISMISSED_BROADCAST_ID).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Returns a default-constructed state when nothing is stored or the JSON fails to parse. A
     * stored object lacking isLocked reads as unlocked, and missing texts get fixed defaults.
     */
    @Synchronized
    fun loadMaintenanceLock(context: Context): AppMaintenanceLockState {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val jsonStr = prefs.getString(KEY_MAINTENANCE_LOCK_JSON, null)
            if (jsonStr.isNullOrBlank()) {
                return AppMaintenanceLockState()
            }
            val obj = JSONObject(jsonStr)
            AppMaintenanceLockState(
                isLocked = obj.optBoolean("isLocked", false),
                title = obj.optString("title", "Mantenimiento Programado"),
                message = obj.optString(
                    "message",
                    "La aplicación se encuentra temporalmente en mantenimiento para aplicar mejoras y correcciones."
                ),
                estimatedReturnText = obj.optString("estimatedReturnText", ""),
                updatedBy = obj.optString("updatedBy", ""),
                updatedAtMillis = obj.optLong("updatedAtMillis", 0L)
            )
        } catch (_: Exception) {
            AppMaintenanceLockState()
        }
    }

    /**
     * Always writes the full object, unlocked states included, so saving an unlocked state
     * replaces an earlier locked one rather than deleting the key.
     */
    @Synchronized
    fun saveMaintenanceLock(context: Context, state: AppMaintenanceLockState) {
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val obj = JSONObject().apply {
                put("isLocked", state.isLocked)
                put("title", state.title)
                put("message", state.message)
                put("estimatedReturnText", state.estimatedReturnText)
                put("updatedBy", state.updatedBy)
                put("updatedAtMillis", state.updatedAtMillis)
            }
            prefs.edit().putString(KEY_MAINTENANCE_LOCK_JSON, obj.toString()).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Writes nothing when accountId or email is blank. Inputs are trimmed and the role is
     * uppercased with Locale.ROOT, so " admin " becomes "ADMIN" and is then subject to the owner
     * check below.
     */
    @Synchronized
    fun saveActiveSession(
        context: Context,
        accountId: String,
        email: String,
        role: String,
        activeUiRole: String
    ) {
        if (accountId.isBlank() || email.isBlank()) return
        val normalizedRole = role.trim().uppercase(Locale.ROOT)
        // The email is trimmed and compared case-insensitively against the single owner email, so
        // only that account's ADMIN session is kept; loadActiveSession applies the same rule
        // again.
        if (normalizedRole == "ADMIN" && !email.trim().equals("director@mail.example", ignoreCase = true)) {
            // Owner-Exclusivity: bloquear persistir sesiones admin no-owner
            return
        }
        // If encryption, signing or the write throws, nothing is stored and the previous cache
        // entry stays as it was.
        try {
            val session = StoredUserSession(
                accountId = accountId.trim(),
                email = email.trim(),
                role = normalizedRole,
                activeUiRole = activeUiRole.trim(),
                savedAtMillis = System.currentTimeMillis()
            )
            // These field names must match the ones loadActiveSession reads back.
            val obj = JSONObject().apply {
                put("accountId", session.accountId)
                put("email", session.email)
                put("role", session.role)
                put("activeUiRole", session.activeUiRole)
                put("savedAtMillis", session.savedAtMillis)
            }
            val plainJson = obj.toString()
            val encryptedPayload = CybersecurityEngine.encryptAes256(plainJson)
            // The signature covers the plaintext JSON, not the ciphertext, and loadActiveSession
            // verifies it against the decrypted text.
            val hmacSignature = CybersecurityEngine.signSessionPayload(plainJson, SESSION_HMAC_SCOPE)

            val appContext = context.applicationContext
            val securePrefs = appContext.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE)
            // Both values go through one editor batch, so a payload is never stored by this method
            // without its matching signature.
            securePrefs.edit()
                .putString(KEY_ENC_SESSION_PAYLOAD, encryptedPayload)
                .putString(KEY_SESSION_HMAC, hmacSignature)
                .apply()

            // Actualizar caché estática al instante para lecturas posteriores
            cachedSessionEntry = CachedSessionEntry(encryptedPayload, hmacSignature, session)
        } catch (_: Throwable) {}
    }

    /**
     * Re-saves the current session with only the UI role changed, and does nothing without a valid
     * session. savedAtMillis is reset to the current time because saveActiveSession stamps it. The
     * nested synchronized calls reenter the same monitor, so no other call can run between the
     * load and the save.
     */
    @Synchronized
    fun updateActiveUiRole(context: Context, activeUiRole: String) {
        val currentSession = loadActiveSession(context) ?: return
        saveActiveSession(
            context = context,
            accountId = currentSession.accountId,
            email = currentSession.email,
            role = currentSession.role,
            activeUiRole = activeUiRole
        )
    }

    /**
     * Returns a session only when the payload and signature are both present, the signature
     * verifies, accountId and email are non-blank, and an ADMIN role belongs to the owner email. A
     * failed signature or field check deletes the stored session, while a missing value only
     * clears the cache.
     */
    @Synchronized
    fun loadActiveSession(context: Context): StoredUserSession? {
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE)
            val encryptedPayload = prefs.getString(KEY_ENC_SESSION_PAYLOAD, null)
            if (encryptedPayload.isNullOrBlank()) {
                cachedSessionEntry = null
                return null
            }
            val storedHmac = prefs.getString(KEY_SESSION_HMAC, null)
            if (storedHmac.isNullOrBlank()) {
                cachedSessionEntry = null
                return null
            }

            // Fast-path: Si el payload encriptado y la firma guardada no han cambiado, devolver de inmediato
            val cached = cachedSessionEntry
            // Matches when neither string has changed since the last successful load or save; the
            // cached session is then returned without decrypting.
            if (cached != null && cached.encryptedPayload == encryptedPayload && cached.hmacSignature == storedHmac) {
                return cached.session
            }

            // If decryption or JSON parsing throws, the catch below clears only the cache and
            // leaves the stored keys in place, so each later call repeats the failing decrypt.
            val decryptedJson = CybersecurityEngine.decryptAes256(encryptedPayload)
            val isAuthentic = CybersecurityEngine.verifySessionSignature(
                decryptedJson,
                storedHmac,
                SESSION_HMAC_SCOPE
            )
            if (!isAuthentic) {
                clearActiveSession(context)
                return null
            }

            val obj = JSONObject(decryptedJson)
            val accountId = obj.optString("accountId", "").trim()
            val email = obj.optString("email", "").trim()
            // A missing role reads as CLIENT and is normalized the same way as on save.
            val normalizedRole = obj.optString("role", "CLIENT").trim().uppercase(Locale.ROOT)
            val activeUiRole = obj.optString("activeUiRole", "").trim()
            val savedAtMillis = obj.optLong("savedAtMillis", 0L)

            if (accountId.isNotBlank() && email.isNotBlank()) {
                // Re-applies the owner rule from saveActiveSession, so a stored ADMIN session for
                // any other email is deleted instead of returned.
                if (normalizedRole == "ADMIN" && !email.equals("director@mail.example", ignoreCase = true)) {
                    clearActiveSession(context)
                    return null
                }
                val session = StoredUserSession(
                    accountId = accountId,
                    email = email,
                    role = normalizedRole,
                    activeUiRole = activeUiRole,
                    savedAtMillis = savedAtMillis
                )
                // Keyed by the exact strings just read, so the next call takes the fast path until
                // a save or clear changes them.
                cachedSessionEntry = CachedSessionEntry(encryptedPayload, storedHmac, session)
                session
            } else {
                clearActiveSession(context)
                null
            }
        } catch (_: Exception) {
            // Dropping the cache here keeps a later call from returning a session that can no
            // longer be read from storage.
            cachedSessionEntry = null
            null
        }
    }

    /**
     * Clears the cache before touching preferences, so even if the removal throws, this process
     * stops returning the old session.
     */
    @Synchronized
    fun clearActiveSession(context: Context) {
        cachedSessionEntry = null
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE)
            prefs.edit().remove(KEY_ENC_SESSION_PAYLOAD).remove(KEY_SESSION_HMAC).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Returns true and records the key the first time a non-blank key is seen. Returns false for a
     * blank key or one already recorded.
     */
    @Synchronized
    fun markNotificationDispatchedIfNew(context: Context, key: String): Boolean {
        if (key.isBlank()) return false
        try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
            val existingJson = prefs.getString(KEY_DISPATCHED_NOTIF_IDS, "[]") ?: "[]"
            
            // A corrupt stored array is treated as empty, so every key counts as new and the bad
            // value is overwritten by the write below.
            val arr = try {
                JSONArray(existingJson)
            } catch (_: Throwable) {
                JSONArray()
            }

            // mutableSetOf keeps insertion order, which lets takeLast drop the oldest ids. Blank
            // entries and duplicates from the stored array are discarded here.
            val currentSet = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "")
                if (s.isNotBlank()) currentSet.add(s)
            }

            if (currentSet.contains(key)) {
                return false // Ya fue despachado
            }

            currentSet.add(key)

            // Truncado de rotación circular si supera el límite de 120 identificadores
            val trimmedList = if (currentSet.size > MAX_TRACKED_NOTIF_IDS) {
                // With 120 ids stored, adding a 121st gives a size of 121, and takeLast(120) drops
                // the first, oldest id.
                currentSet.toList().takeLast(MAX_TRACKED_NOTIF_IDS)
            } else {
                currentSet.toList()
            }

            // Written with apply, so the in-memory preferences see the new list at once while the
            // disk write may still be pending when true is returned.
            val newArr = JSONArray(trimmedList)
            prefs.edit().putString(KEY_DISPATCHED_NOTIF_IDS, newArr.toString()).apply()
        } catch (_: Exception) {
            // Ante un error se trata la notificación como nueva.
        }
        return true
    }
}
