/*
 * Lists the supported chat languages, each with a short code, a display name written in Spanish, a
 * flag or coloured symbol, and the language's name in its own script; fromCode turns a stored code
 * back into an entry.
 */
package com.example.data.model

enum class ChatLanguage(
    val code: String,
    val displayName: String,
    val flag: String,
    val nativeName: String
) {
    ES("es", "Español", "🇪🇸", "Español"),
    EN("en", "Inglés", "🇬🇧", "English"),
    CA("ca", "Catalán", "🟡", "Català"),
    GL("gl", "Gallego", "🔵", "Galego"),
    EU("eu", "Euskera", "🟢", "Euskara"),
    FR("fr", "Francés", "🇫🇷", "Français"),
    DE("de", "Alemán", "🇩🇪", "Deutsch"),
    IT("it", "Italiano", "🇮🇹", "Italiano"),
    PT("pt", "Portugués", "🇵🇹", "Português"),
    NL("nl", "Neerlandés", "🇳🇱", "Nederlands"),
    PL("pl", "Polaco", "🇵🇱", "Polski"),
    RO("ro", "Rumano", "🇷🇴", "Română"),
    UK("uk", "Ucraniano", "🇺🇦", "Українська"),
    RU("ru", "Ruso", "🌐", "Русский"),
    AR("ar", "Árabe", "🇸🇦", "العربية"),
    ZH("zh", "Chino", "🇨🇳", "中文");

    companion object {
        /**
         * Matching ignores case, so "Fr" gives FR, and any unmatched code such as "xx" falls back
         * to EN instead of failing.
         */
        fun fromCode(code: String): ChatLanguage {
            return entries.find { it.code.equals(code, ignoreCase = true) } ?: EN
        }
    }
}
