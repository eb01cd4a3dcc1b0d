package com.example.ui.localization

/**
 * A Kotlin object, so there is a single shared instance, created on first access; the language
 * list below is built once then and shared by every caller.
 */
object AppLocalization {
    /**
     * Sixteen entries, kept in the order written, with ES first. Each entry takes an uppercase
     * two-letter code, a Latin-script name, the name in the language's own script, a flag or
     * coloured symbol, and a region label. The two names match for Latin-script languages and
     * differ for UK, RU, AR and ZH.
     */
    private val languages: List<SupportedLanguage> = listOf(
        SupportedLanguage("ES", "Español", "Español", "🇪🇸", "España / Global"),
        SupportedLanguage("EN", "English", "English", "🇬🇧", "International"),
        SupportedLanguage("CA", "Català", "Català", "🟡", "Catalunya / Balears / València"),
        SupportedLanguage("GL", "Galego", "Galego", "🔵", "Galicia"),
        SupportedLanguage("EU", "Euskera", "Euskara", "🟢", "Euskal Herria"),
        SupportedLanguage("FR", "Français", "Français", "🇫🇷", "France / Belgique / Suisse"),
        SupportedLanguage("DE", "Deutsch", "Deutsch", "🇩🇪", "Deutschland / Österreich"),
        SupportedLanguage("IT", "Italiano", "Italiano", "🇮🇹", "Italia"),
        SupportedLanguage("PT", "Português", "Português", "🇵🇹", "Portugal / Brasil"),
        SupportedLanguage("NL", "Nederlands", "Nederlands", "🇳🇱", "Nederland / België"),
        SupportedLanguage("PL", "Polski", "Polski", "🇵🇱", "Polska"),
        SupportedLanguage("RO", "Română", "Română", "🇷🇴", "România"),
        SupportedLanguage("UK", "Ukrayins'ka", "Українська", "🇺🇦", "Україна"),
        SupportedLanguage("RU", "Russkiy", "Русский", "🌐", "International"),
        SupportedLanguage("AR", "Al-'Arabiyyah", "العربية", "🇸🇦", "MENA / International"),
        SupportedLanguage("ZH", "Zhongwen", "中文", "🇨🇳", "China / International")
    )
}
