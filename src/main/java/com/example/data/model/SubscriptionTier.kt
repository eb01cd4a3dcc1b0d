/*
 * Defines the professional subscription tiers. Each tier fixes a title, a monthly price, badge
 * text and colour, and a commission note.
 */
package com.example.data.model

// ─── B2B Professional Subscription Tiers ───────────────────────────────────────

enum class SubscriptionTier(
    val title: String,
    val priceMonthly: Double,
    val badgeLabel: String,
    val badgeColorHex: Long,
    val commissionDescription: String = ""
) {
    /**
     * BASIC, PREMIUM and UNIFIED all carry identical values, so they differ only as constants.
     */
    BASIC(
        title = "Profesional Verificado",
        priceMonthly = 10.0,
        badgeLabel = "Verificado",
        badgeColorHex = 0xFF0284C7,
        commissionDescription = "0% comisiones siempre (10€/mes tarifa plana única)"
    ),
    PREMIUM(
        title = "Profesional Verificado",
        priceMonthly = 10.0,
        badgeLabel = "Verificado",
        badgeColorHex = 0xFF0284C7,
        commissionDescription = "0% comisiones siempre (10€/mes tarifa plana única)"
    ),
    UNIFIED(
        title = "Profesional Verificado",
        priceMonthly = 10.0,
        badgeLabel = "Verificado",
        badgeColorHex = 0xFF0284C7,
        commissionDescription = "0% comisiones siempre (10€/mes tarifa plana única)"
    );

    /**
     * Truncates the price to a whole number, so 10.0 shows as "10 €/mes" and 9.99 would show as "9
     * €/mes".
     */
    fun getPriceDisplay(): String = "${priceMonthly.toInt()} €/mes"
}
