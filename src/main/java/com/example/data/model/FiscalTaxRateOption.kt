/*
 * Holds one selectable tax rate with its label, category and explanation.
 */
package com.example.data.model

data class FiscalTaxRateOption(
    val rate: Double,
    val percentText: String,
    val categoryName: String,
    val description: String
)
