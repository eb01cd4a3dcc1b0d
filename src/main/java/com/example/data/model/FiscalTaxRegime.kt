/*
 * Enumerates the two supported tax regimes together with their territory, filing model, default
 * rate and legal reference metadata.
 */
package com.example.data.model

enum class FiscalTaxRegime(
    val code: String,
    val shortTitle: String,
    val territory: String,
    val taxFormModel: String,
    val defaultRate: Double,
    val legalReference: String
) {
    IVA(
        code = "IVA",
        shortTitle = "IVA (Península y Baleares)",
        territory = "Península y Baleares",
        taxFormModel = "Modelo 303",
        defaultRate = 0.21,
        legalReference = "RD 1619/2012 y Ley 37/1992 del IVA"
    ),
    IGIC(
        code = "IGIC",
        shortTitle = "IGIC (Islas Canarias)",
        territory = "Islas Canarias",
        taxFormModel = "Modelo 420",
        defaultRate = 0.07,
        legalReference = "Ley 20/1991 del IGIC (Canarias) y RD 1619/2012"
    );

    companion object {
        fun fromCode(code: String?): FiscalTaxRegime {
            // Only "IGIC", in any letter case, selects IGIC. Null or any other code falls back to
            // IVA, so unknown values are treated as IVA.
            return if (code.equals("IGIC", ignoreCase = true)) IGIC else IVA
        }
    }
}
