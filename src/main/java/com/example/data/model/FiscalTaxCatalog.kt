/*
 * Supplies the selectable tax rates for each regime and turns a stored regime code and rate into
 * display text. describeTax resolves the regime through FiscalTaxRegime.fromCode and takes that
 * regime's list from ratesFor. It then matches the rate within a tolerance and formats the
 * percentage with formatPercentNumber.
 */
package com.example.data.model

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

object FiscalTaxCatalog {

    val ivaRates = listOf(
        FiscalTaxRateOption(0.21, "21%", "General", "Reparaciones y servicios generales en Península y Baleares"),
        FiscalTaxRateOption(0.10, "10%", "Reducido", "Obras de renovación y reparación en vivienda particular (Art. 91 IVA)"),
        FiscalTaxRateOption(0.04, "4%", "Superreducido", "Supuestos especiales con tipo superreducido"),
        FiscalTaxRateOption(0.00, "0%", "Exento", "Operaciones exentas o inversión del sujeto pasivo")
    )

    val igicRates = listOf(
        FiscalTaxRateOption(0.07, "7%", "General", "Tipo general aplicable en las Islas Canarias (IGIC 7%)"),
        FiscalTaxRateOption(0.03, "3%", "Reducido", "Servicios y reparaciones con tipo reducido en Canarias"),
        FiscalTaxRateOption(0.095, "9,5%", "Incrementado", "Tipo incrementado para partidas específicas en Canarias"),
        FiscalTaxRateOption(0.15, "15%", "Especial", "Tipo especial incrementado en Canarias"),
        FiscalTaxRateOption(0.00, "0%", "Tipo Cero", "Tipo cero / exento conforme a la Ley 20/1991")
    )

    /**
     * The when is exhaustive over the enum, so adding a regime will not compile until it gets a
     * branch here.
     */
    fun ratesFor(regime: FiscalTaxRegime): List<FiscalTaxRateOption> = when (regime) {
        FiscalTaxRegime.IVA -> ivaRates
        FiscalTaxRegime.IGIC -> igicRates
    }

    /** Formats percentage value (0.21 -> "21" / "21,1" / "10,5"). */
    fun formatPercentNumber(rate: Double): String {
        val pct = rate * 100.0
        val rounded = round(pct).toInt()
        // A rate within 0.01 percentage points of a whole number prints as an integer. For
        // example, 0.21 × 100 gives 21.000000000000004, which prints as "21". For 0.095 the result
        // is 9.5, which misses the tolerance and prints with the Spanish decimal comma as "9,5".
        return if (abs(pct - rounded) < 0.01) {
            rounded.toString()
        } else {
            String.format(Locale("es", "ES"), "%.1f", pct)
        }
    }

    /** Describes a tax line’s regime name, category and rate percentage. */
    fun describeTax(taxType: String?, rate: Double): String {
        // A null or unrecognised code resolves to IVA, so the IVA list is the one searched.
        val regime = FiscalTaxRegime.fromCode(taxType)
        val options = ratesFor(regime)
        // The 0.001 tolerance absorbs floating-point noise in stored rates. A rate absent from the
        // list, such as 0.05 under IVA, yields no match and falls back to "IVA (5%)".
        val matched = options.firstOrNull { abs(it.rate - rate) < 0.001 }
        val ratePrefix = formatPercentNumber(rate)
        return if (matched != null) {
            "${regime.code} ${matched.categoryName} (${ratePrefix}%)"
        } else {
            "${regime.code} (${ratePrefix}%)"
        }
    }
}
