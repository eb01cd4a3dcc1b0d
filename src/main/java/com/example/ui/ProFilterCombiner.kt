/*
 * Bundles a professional list with a ProFilterCriteria built from the query, category, premium and
 * favorites flags. The list passes through unchanged, with no filtering done here.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.model.ServiceCategory

import kotlin.Pair

internal class ProFilterCombiner {
    fun combine(
        pros: List<ProfessionalEntity>,
        query: String,
        cat: ServiceCategory?,
        premiumOnly: Boolean,
        favsOnly: Boolean
    ): Pair<List<ProfessionalEntity>, MainViewModel.ProFilterCriteria> =
        Pair(pros, MainViewModel.ProFilterCriteria(query, cat, premiumOnly, favsOnly))
}
