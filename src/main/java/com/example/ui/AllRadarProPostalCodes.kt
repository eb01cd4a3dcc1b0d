package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import kotlin.collections.eachCount

// Primero el CP activo, luego los más repetidos y, a igualdad, por orden alfabético.
internal fun allRadarProPostalCodes(pros: List<ProfessionalEntity>, activeCp: String): List<String> =
    pros
        .mapNotNull { pro ->
            LocationHelper.normalizePostalCode(pro.postalCode)
                .ifBlank { LocationHelper.extractPostalCodeFromText(pro.neighborhood) }
                .takeIf { it.isNotBlank() }
        }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareBy<Map.Entry<String, Int>> { if (activeCp.isNotBlank() && it.key == activeCp) 0 else 1 }.thenByDescending { it.value }.thenBy { it.key })
        .map { it.key }
