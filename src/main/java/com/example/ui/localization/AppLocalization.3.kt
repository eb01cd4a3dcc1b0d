/*
 * Resolves UI text for a language code by upper-casing the code and reading a per-key map of
 * language entries, falling back when a language or key is missing. Urgency, status and category
 * values are first turned into translation keys, and role labels reuse tr.
 */
package com.example.ui.localization

import com.example.data.model.RequestStatus
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole

object AppLocalization {

    /**
     * Matching ignores case, and an unknown code returns the first entry of languages instead of
     * null.
     */
    fun getLanguage(code: String): SupportedLanguage = languages.find { it.code.equals(code, ignoreCase = true) } ?: languages[0]

    fun isSupported(code: String): Boolean = languages.any { it.code.equals(code, ignoreCase = true) }

    /**
     * Only Arabic counts as right-to-left here, so any other code, including an unsupported one,
     * returns false.
     */
    fun isRtl(langCode: String): Boolean {
        return langCode.equals("AR", ignoreCase = true)
    }

    /**
     * Lookup order is the requested language, then ES, then EN, then the key itself, so a missing
     * key shows as raw text. For example, tr("pro_area", "fr") first reads the FR entry.
     */
    fun tr(key: String, langCode: String = "ES"): String {
        val upper = langCode.uppercase()
        return translations[key]?.get(upper) ?: translations[key]?.get("ES") ?: translations[key]?.get("EN") ?: key
    }

    /**
     * Unlike tr, a missing language here skips the ES and EN fallbacks and returns the model's own
     * title.
     */
    fun categoryTitle(category: ServiceCategory, langCode: String): String {
        val key = "cat_${category.id}"
        return translations[key]?.get(langCode.uppercase()) ?: category.title
    }

    fun urgencyLabel(urgency: UrgencyLevel, langCode: String): String {
        // The when is exhaustive over the enum, so adding a level needs a new key here; the same
        // holds for the status mapping below.
        val key = when (urgency) {
            UrgencyLevel.URGENT_24H -> "urgency_24h"
            UrgencyLevel.THIS_WEEK -> "urgency_week"
            UrgencyLevel.FLEXIBLE -> "urgency_flexible"
        }
        return translations[key]?.get(langCode.uppercase()) ?: urgency.label
    }

    fun requestStatusLabel(status: RequestStatus, langCode: String): String {
        val key = when (status) {
            RequestStatus.OPEN -> "status_open"
            RequestStatus.QUOTES_RECEIVED -> "status_quotes"
            RequestStatus.ACCEPTED -> "status_accepted"
            RequestStatus.IN_PROGRESS -> "status_in_progress"
            RequestStatus.COMPLETED -> "status_completed"
        }
        return translations[key]?.get(langCode.uppercase()) ?: status.label
    }

    fun roleLabel(role: UserRole, langCode: String): String {
        return when (role) {
            UserRole.B2C_CLIENT -> tr("client_area", langCode)
            UserRole.B2B_PRO    -> tr("pro_area", langCode)
            UserRole.EXECUTIVE_DASHBOARD -> tr("stats_area", langCode)
        }
    }

    // Builds one translation entry keyed by upper-case language code.
    private fun m(
        es: String, en: String, ca: String, gl: String, eu: String,
        fr: String, de: String, it: String, pt: String, nl: String,
        pl: String, ro: String, uk: String, ru: String, ar: String, zh: String
    ): Map<String, String> = mapOf(
        "ES" to es, "EN" to en, "CA" to ca, "GL" to gl, "EU" to eu,
        "FR" to fr, "DE" to de, "IT" to it, "PT" to pt, "NL" to nl,
        "PL" to pl, "RO" to ro, "UK" to uk, "RU" to ru, "AR" to ar, "ZH" to zh
    )
}
