package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.UserLocation

// Agrupa los profesionales, la ubicación y el modo demo para combinarlos en un solo flujo.
internal fun baseProsInRadar(
    pros: List<ProfessionalEntity>,
    loc: UserLocation,
    demoEnabled: Boolean
): Triple<List<ProfessionalEntity>, UserLocation, Boolean> =
    Triple(pros, loc, demoEnabled)
