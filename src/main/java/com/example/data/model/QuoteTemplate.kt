/*
 * Models a service quote template whose computed properties derive the net subtotal, the tax
 * rounded to cents and the gross total from the labor, materials and callout fields on every
 * access. toJson writes every constructor field under fixed keys. The companion's fromJson reads
 * those keys back, filling defaults, clamping numbers into ranges and normalizing the category and
 * tax type. fromJsonString wraps that parse so that blank, malformed or untitled input yields null
 * instead of an exception.
 */
package com.example.data.model

// ─── PLANTILLAS PROFESIONALES DE PRESUPUESTOS ─────────────────────────
data class QuoteTemplate(
    val id: String = java.util.UUID.randomUUID().toString(),
    val title: String,
    val category: ServiceCategory,
    val laborCost: Double,
    val materialsCost: Double,
    val estimatedDays: Int = 1,
    val warrantyMonths: Int = 12,
    val description: String,
    val isCustom: Boolean = false,
    val materialsDetail: String = "",
    val calloutFee: Double = 0.0,
    val calloutDeductible: Boolean = true,
    val taxType: String = "IVA", // IVA o IGIC
    val taxRate: Double = 0.21,
    val paymentTerms: String = "Escrow CASAFIX al finalizar",
    val validityDays: Int = 15,
    // Servicio de urgencia
    val includeEmergencySurcharge: Boolean = false,
    val technicalNotes: String = "",
    // Los materiales van incluidos en el precio (las plantillas de la nube siempre los incluyen)
    val includeMaterials: Boolean = true
) {
    // La tarifa de desplazamiento no se cobra si es deducible
    val effectiveCalloutFee: Double
        get() = if (calloutDeductible) 0.0 else calloutFee

    /**
     * The callout fee enters only through effectiveCalloutFee, so with labor 100, materials 50 and
     * a non-deductible callout of 30 the subtotal is 180, while a deductible callout leaves it at
     * 150.
     */
    val subtotalNet: Double
        get() = laborCost + materialsCost + effectiveCalloutFee

    /**
     * Rounds half-up to cents: Math.round gives a Long of cents and dividing by 100.0 brings it
     * back to euros, so 180 × 0.21 = 37.8 gives 37.80.
     */
    val taxAmount: Double
        get() = Math.round(subtotalNet * taxRate * 100.0) / 100.0

    /**
     * Adds the already rounded tax and rounds again, so 180 + 37.80 gives 217.80 and the total
     * always matches subtotal plus displayed tax.
     */
    val totalWithTax: Double
        get() = Math.round((subtotalNet + taxAmount) * 100.0) / 100.0

    // Equivale al subtotal sin impuestos
    val totalCost: Double
        get() = subtotalNet

    /**
     * The keys are the ones fromJson reads, the category is stored by enum name, and derived
     * amounts are not written because they are recomputed after parsing.
     */
    fun toJson(): org.json.JSONObject {
        return org.json.JSONObject().apply {
            put("id", id)
            put("title", title)
            put("category", category.name)
            put("laborCost", laborCost)
            put("materialsCost", materialsCost)
            put("estimatedDays", estimatedDays)
            put("warrantyMonths", warrantyMonths)
            put("description", description)
            put("isCustom", isCustom)
            put("materialsDetail", materialsDetail)
            put("calloutFee", calloutFee)
            put("calloutDeductible", calloutDeductible)
            put("taxType", taxType)
            put("taxRate", taxRate)
            put("paymentTerms", paymentTerms)
            put("validityDays", validityDays)
            put("includeEmergencySurcharge", includeEmergencySurcharge)
            put("technicalNotes", technicalNotes)
            put("includeMaterials", includeMaterials)
        }
    }

    companion object {
        /**
         * Construye una plantilla desde JSON
         * @param forceCustom Fuerza la bandera isCustom a true si está true o usa el valor del JSON
         */
        fun fromJson(obj: org.json.JSONObject, forceCustom: Boolean = false): QuoteTemplate {
            // Busca la categoría por nombre o por id, sin distinguir mayúsculas
            val catName = obj.optString("category", "PLUMBING")
            // Accepts either the enum name or its id in any case, so "POOL_CLEANING",
            // "pool_cleaning" and "Plumbing" all match, and an unknown value falls back to
            // PLUMBING.
            val cat = ServiceCategory.entries.firstOrNull {
                it.name.equals(catName, ignoreCase = true) || it.id.equals(catName, ignoreCase = true)
            } ?: ServiceCategory.PLUMBING

            // Costs are floored at zero, days and validity kept within 1..365, warranty within
            // 0..120 and the tax rate within 0..0.5, any tax type but IGIC becomes IVA, a blank id
            // or payment terms gets a fresh default, and an absent isCustom counts as true.
            return QuoteTemplate(
                id = obj.optString("id", java.util.UUID.randomUUID().toString()).ifBlank { java.util.UUID.randomUUID().toString() },
                title = obj.optString("title", ""),
                category = cat,
                laborCost = obj.optDouble("laborCost", 0.0).coerceAtLeast(0.0),
                materialsCost = obj.optDouble("materialsCost", 0.0).coerceAtLeast(0.0),
                estimatedDays = obj.optInt("estimatedDays", 1).coerceIn(1, 365),
                warrantyMonths = obj.optInt("warrantyMonths", 12).coerceIn(0, 120),
                description = obj.optString("description", ""),
                isCustom = if (forceCustom) true else obj.optBoolean("isCustom", true),
                materialsDetail = obj.optString("materialsDetail", ""),
                calloutFee = obj.optDouble("calloutFee", 0.0).coerceAtLeast(0.0),
                calloutDeductible = obj.optBoolean("calloutDeductible", true),
                taxType = if (obj.optString("taxType", "IVA").equals("IGIC", true)) "IGIC" else "IVA",
                taxRate = obj.optDouble("taxRate", 0.21).coerceIn(0.0, 0.50),
                paymentTerms = obj.optString("paymentTerms", "Escrow CASAFIX al finalizar").ifBlank { "Escrow CASAFIX al finalizar" },
                validityDays = obj.optInt("validityDays", 15).coerceIn(1, 365),
                includeEmergencySurcharge = obj.optBoolean("includeEmergencySurcharge", false),
                technicalNotes = obj.optString("technicalNotes", ""),
                includeMaterials = obj.optBoolean("includeMaterials", true)
            )
        }

        /**
         * Parseo seguro a partir de String JSON
         */
        fun fromJsonString(raw: String, forceCustom: Boolean = true): QuoteTemplate? {
            // Blank input returns null before any parse is attempted.
            if (raw.isBlank()) return null
            // runCatching turns a JSONException from malformed text into null, and forceCustom
            // defaults to true here, unlike in fromJson.
            val template = runCatching { fromJson(org.json.JSONObject(raw), forceCustom) }.getOrNull() ?: return null
            // A parsed template without a title is rejected, so callers get either a titled
            // template or null.
            return template.takeIf { it.title.isNotBlank() }
        }
    }
}
