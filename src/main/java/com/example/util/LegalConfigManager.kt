/*
 * Keeps the app's legal company details (name, tax ID, domicile, contact emails, policy URLs) in
 * private SharedPreferences, and can copy them to and from one Firestore document. loadConfig and
 * saveConfig work only on the device. The two suspend functions reach Firestore through
 * getNamedFirestore and use the local copy to fill any gaps. fetchConfigFromCloud ends by calling
 * saveConfig, so a successful fetch also overwrites the local values with cleaned copies of the
 * cloud ones.
 */
package com.example.util

import android.content.Context
import com.example.R
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

object LegalConfigManager {
    private const val PREFS_NAME = "soluhogar_legal_config"

    private const val KEY_COMPANY_NAME = "company_name"
    private const val KEY_TAX_ID = "tax_id"
    private const val KEY_DOMICILE = "domicile"
    private const val KEY_DPO_EMAIL = "dpo_email"
    private const val KEY_SUPPORT_EMAIL = "support_email"
    private const val KEY_PRIVACY_URL = "privacy_url"
    private const val KEY_TERMS_URL = "terms_url"

    /**
     * Each field falls back on its own to the LegalCompanyConfig() default when the stored value
     * is missing or blank, so a partly written store still gives a complete config.
     */
    fun loadConfig(context: Context): LegalCompanyConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaults = LegalCompanyConfig()
        return LegalCompanyConfig(
            companyName = prefs.getString(KEY_COMPANY_NAME, null)?.takeIf { it.isNotBlank() } ?: defaults.companyName,
            taxId = prefs.getString(KEY_TAX_ID, null)?.takeIf { it.isNotBlank() } ?: defaults.taxId,
            domicile = prefs.getString(KEY_DOMICILE, null)?.takeIf { it.isNotBlank() } ?: defaults.domicile,
            dpoEmail = prefs.getString(KEY_DPO_EMAIL, null)?.takeIf { it.isNotBlank() } ?: defaults.dpoEmail,
            supportEmail = prefs.getString(KEY_SUPPORT_EMAIL, null)?.takeIf { it.isNotBlank() } ?: defaults.supportEmail,
            privacyPolicyUrl = prefs.getString(KEY_PRIVACY_URL, null)?.takeIf { it.isNotBlank() } ?: defaults.privacyPolicyUrl,
            termsOfUseUrl = prefs.getString(KEY_TERMS_URL, null)?.takeIf { it.isNotBlank() } ?: defaults.termsOfUseUrl
        )
    }

    /**
     * Returns the cleaned config actually stored, which can differ from the input, so callers
     * should use the returned value. Each field is trimmed, replaced by its default if blank, then
     * cut to a length cap, e.g. a tax ID of "  ab-12 " becomes "AB-12".
     */
    fun saveConfig(context: Context, config: LegalCompanyConfig): LegalCompanyConfig {
        val defaults = LegalCompanyConfig()
        val clean = LegalCompanyConfig(
            companyName = config.companyName.trim().ifBlank { defaults.companyName }.take(140),
            taxId = config.taxId.trim().uppercase(Locale.ROOT).ifBlank { defaults.taxId }.take(40),
            domicile = config.domicile.trim().ifBlank { defaults.domicile }.take(180),
            dpoEmail = config.dpoEmail.trim().ifBlank { defaults.dpoEmail }.take(150),
            supportEmail = config.supportEmail.trim().ifBlank { defaults.supportEmail }.take(150),
            privacyPolicyUrl = config.privacyPolicyUrl.trim().ifBlank { defaults.privacyPolicyUrl }.take(300),
            termsOfUseUrl = config.termsOfUseUrl.trim().ifBlank { defaults.termsOfUseUrl }.take(300)
        )

        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a loadConfig straight after this call already sees the new values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COMPANY_NAME, clean.companyName)
            .putString(KEY_TAX_ID, clean.taxId)
            .putString(KEY_DOMICILE, clean.domicile)
            .putString(KEY_DPO_EMAIL, clean.dpoEmail)
            .putString(KEY_SUPPORT_EMAIL, clean.supportEmail)
            .putString(KEY_PRIVACY_URL, clean.privacyPolicyUrl)
            .putString(KEY_TERMS_URL, clean.termsOfUseUrl)
            .apply()

        return clean
    }

    /**
     * Gives null instead of throwing whenever Firestore cannot be reached: on any exception, or
     * when the database ID resource is blank.
     */
    private fun getNamedFirestore(context: Context): FirebaseFirestore? {
        return try {
            val appContext = context.applicationContext
            // Initializes the default FirebaseApp only if none exists yet, so that getInstance
            // below has an app to bind to.
            if (FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseApp.initializeApp(appContext)
            }
            val dbName = appContext.getString(R.string.firestore_database_id)
            if (dbName.isBlank()) null else FirebaseFirestore.getInstance(dbName)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Sends the fields exactly as passed, without the trimming and length limits that saveConfig
     * applies. Every outcome, including an unavailable Firestore and a timeout, comes back as a
     * Result failure rather than an exception.
     */
    suspend fun syncConfigToCloud(
        context: Context,
        config: LegalCompanyConfig
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val firestore = getNamedFirestore(context)
                ?: return@withContext Result.failure(IllegalStateException("Firestore no disponible"))
            val payload = mapOf(
                "companyName" to config.companyName,
                "taxId" to config.taxId,
                "domicile" to config.domicile,
                "dpoEmail" to config.dpoEmail,
                "supportEmail" to config.supportEmail,
                "privacyPolicyUrl" to config.privacyPolicyUrl,
                "termsOfUseUrl" to config.termsOfUseUrl,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set() completes with a null result, so a non-null marker tells success from timeout
            withTimeoutOrNull(4_000) {
                // merge() overwrites only the listed keys, so any other fields in the shared
                // document are kept, and updatedAt is set by the server's clock.
                firestore.collection("app_updates")
                    .document("legal_config")
                    .set(payload, SetOptions.merge())
                    .await()
                true
            } ?: return@withContext Result.failure(IllegalStateException("Tiempo de espera agotado al sincronizar configuración legal."))

            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Returns null if Firestore is unavailable, the document is missing, the read fails, or the
     * 3.5-second limit passes. The limit covers the lookup, the read and the local save together.
     */
    suspend fun fetchConfigFromCloud(context: Context): LegalCompanyConfig? = withContext(Dispatchers.IO) {
        withTimeoutOrNull(3_500) {
            try {
                val firestore = getNamedFirestore(context) ?: return@withTimeoutOrNull null
                val snapshot = firestore.collection("app_updates")
                    .document("legal_config")
                    .get()
                    .await()
                if (!snapshot.exists()) return@withTimeoutOrNull null

                // Blank or missing cloud fields keep the current local value, so a sparse cloud
                // document never clears the settings already on the device.
                val local = loadConfig(context)
                val cloud = LegalCompanyConfig(
                    companyName = snapshot.getString("companyName")?.takeIf { it.isNotBlank() } ?: local.companyName,
                    taxId = snapshot.getString("taxId")?.takeIf { it.isNotBlank() } ?: local.taxId,
                    domicile = snapshot.getString("domicile")?.takeIf { it.isNotBlank() } ?: local.domicile,
                    dpoEmail = snapshot.getString("dpoEmail")?.takeIf { it.isNotBlank() } ?: local.dpoEmail,
                    supportEmail = snapshot.getString("supportEmail")?.takeIf { it.isNotBlank() } ?: local.supportEmail,
                    privacyPolicyUrl = snapshot.getString("privacyPolicyUrl")?.takeIf { it.isNotBlank() } ?: local.privacyPolicyUrl,
                    termsOfUseUrl = snapshot.getString("termsOfUseUrl")?.takeIf { it.isNotBlank() } ?: local.termsOfUseUrl
                )
                // Saves the merged config and returns the cleaned result of saveConfig, so what
                // this function returns always equals what is now stored locally.
                saveConfig(context, cloud)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
