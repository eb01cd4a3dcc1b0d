/*
 * Maps a Firestore quote-template document to the app's QuoteTemplate model. The SDK fills this
 * class from a document, and toQuoteTemplate then normalizes the stored values before the rest of
 * the app uses them.
 */
package com.example.data.remote

import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default, so Firestore can build the class with its no-argument constructor.
 * Unknown document fields are ignored, id is taken from the document ID, and null timestamps are
 * filled by the server on write.
 */
@IgnoreExtraProperties
data class CloudQuoteTemplate(
    @DocumentId
    val id: String = "",

    val userId: String = "",

    val title: String = "",

    val category: String = "PLUMBING",

    val laborCost: Double = 0.0,

    val materialsCost: Double = 0.0,

    val estimatedDays: Int = 1,

    val warrantyMonths: Int = 12,

    val description: String = "",

    val materialsDetail: String = "",

    val calloutFee: Double = 0.0,

    val calloutDeductible: Boolean = true,

    val taxType: String = "IVA",

    val taxRate: Double = 0.21,

    val paymentTerms: String = "Escrow CASAFIX al finalizar",

    val validityDays: Int = 15,

    val includeEmergencySurcharge: Boolean = false,

    val technicalNotes: String = "",

    @ServerTimestamp
    val createdAt: Timestamp? = null,

    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * Clamps stored numbers into fixed ranges, so estimatedDays 0 becomes 1, taxRate 0.7 becomes
     * 0.5 and negative costs become 0. A taxType other than IGIC becomes IVA, and a blank
     * paymentTerms gets the default text. userId and the timestamps are dropped.
     */
    fun toQuoteTemplate(): QuoteTemplate {
        // Matches either the enum name or its id, ignoring case, and takes the first hit. An
        // unknown or empty category falls back to PLUMBING.
        val parsedCategory = ServiceCategory.entries.firstOrNull {
            it.name.equals(category, ignoreCase = true) ||
                it.id.equals(category, ignoreCase = true)
        } ?: ServiceCategory.PLUMBING

        return QuoteTemplate(
            id = id,
            title = title,
            category = parsedCategory,
            laborCost = laborCost.coerceAtLeast(0.0),
            materialsCost = materialsCost.coerceAtLeast(0.0),
            estimatedDays = estimatedDays.coerceIn(1, 365),
            warrantyMonths = warrantyMonths.coerceIn(0, 120),
            description = description,
            includeMaterials = true,
            materialsDetail = materialsDetail,
            calloutFee = calloutFee.coerceAtLeast(0.0),
            calloutDeductible = calloutDeductible,
            taxType = if (taxType.equals("IGIC", ignoreCase = true)) "IGIC" else "IVA",
            taxRate = taxRate.coerceIn(0.0, 0.50),
            paymentTerms = paymentTerms.ifBlank { "Escrow CASAFIX al finalizar" },
            validityDays = validityDays.coerceIn(1, 365),
            includeEmergencySurcharge = includeEmergencySurcharge,
            technicalNotes = technicalNotes
        )
    }
}
