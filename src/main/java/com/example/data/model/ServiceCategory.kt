/*
 * Enumerates the service categories, each carrying a lowercase id, display title, icon name, short
 * description and price range text. Other code resolves categories either by enum name or through
 * fromId, which maps a stored id back to its constant.
 */
package com.example.data.model

// ============================================================================
// CATEGORÍAS DE SERVICIOS
// ============================================================================
enum class ServiceCategory(
    val id: String,
    val title: String,
    val iconName: String,
    val description: String,
    val avgPriceRange: String
) {
    PLUMBING("plumbing", "Fontanería", "WaterDrop", "Fugas, grifería, desatascos, calderas", "45€ - 120€"),
    ELECTRICITY("electricity", "Electricidad", "Bolt", "Averías, cuadros eléctricos, iluminación", "40€ - 150€"),
    MASONRY("masonry", "Albañilería", "HomeRepairService", "Reformas, alicatados, humedades, tabiques", "80€ - 400€"),
    CLIMATE("climate", "Climatización", "AcUnit", "Aire acondicionado, bombas de calor, filtros", "60€ - 180€"),
    LOCKSMITH("locksmith", "Cerrajero", "VpnKey", "Aperturas urgentes, cambios de bombín", "50€ - 130€"),
    GARDENING("gardening", "Jardinero", "Yard", "Poda, mantenimiento de jardines, riego", "35€ - 150€"),
    POOL_CLEANING("pool_cleaning", "Limpiador de piscina", "Pool", "Mantenimiento, depuradoras, cloración", "50€ - 200€"),
    PAINTING("painting", "Pintor", "FormatPaint", "Pisos completos, techos, alisado de paredes", "100€ - 600€");

    companion object {
        /**
         * Matches the id exactly and case-sensitively, unlike the lookup in
         * QuoteTemplate.fromJson, so "Plumbing" or an unknown id both return PLUMBING, which
         * callers cannot tell apart from a genuine plumbing id.
         */
        fun fromId(id: String): ServiceCategory {
            return entries.find { it.id == id } ?: PLUMBING
        }
    }
}
