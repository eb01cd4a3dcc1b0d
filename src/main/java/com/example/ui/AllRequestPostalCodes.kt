package com.example.ui

import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper
import kotlin.collections.eachCount

// Primero el CP activo, luego los más repetidos y, a igualdad, por orden alfabético.
internal fun allRequestPostalCodes(reqs: List<Pair<ServiceRequestEntity, Double>>, activeCp: String): List<String> =
    reqs
        .mapNotNull { (req, _) ->
            LocationHelper.normalizePostalCode(req.postalCode)
                .ifBlank { LocationHelper.extractPostalCodeFromText(req.address) }
                .takeIf { it.isNotBlank() }
        }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareBy<Map.Entry<String, Int>> { if (activeCp.isNotBlank() && it.key == activeCp) 0 else 1 }.thenByDescending { it.value }.thenBy { it.key })
        .map { it.key }
