/*
 * Filters and sorts professionals for display. In demo mode it first moves the entries around the
 * user's location, then replaces each entity with a copy holding its distance to the user, keeps
 * only those passing every active criterion, and orders the rest by the chosen sort mode. Inputs
 * arrive packed in tuples and are unpacked first, and no input list is changed.
 */
package com.example.ui

import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation

internal suspend fun filterProfessionals(
    proFilterTuple: Pair<List<ProfessionalEntity>, MainViewModel.ProFilterCriteria>,
    geoTuple: Triple<Set<String>, Double, UserLocation>,
    sortMode: ProSortMode,
    cpDemoPair: Pair<String, Boolean>
): List<ProfessionalEntity> {
    val (rawPros, proFilter) = proFilterTuple
    val query = proFilter.query
    val cat = proFilter.cat
    val premiumOnly = proFilter.premiumOnly
    val favsOnly = proFilter.favsOnly
    val (favIds, maxDist, loc) = geoTuple
    val (activeCp, demoEnabled) = cpDemoPair
    
    // In demo mode, project the demo professionals around the user's location
    val mappedPros = if (demoEnabled) {
        LocationHelper.projectDemoProfessionalsNearAnchor(rawPros, loc)
    } else {
        rawPros
    }

    val prosWithDistance = mappedPros.map { p ->
        val exactDist = LocationHelper.calculateDistanceKm(
            loc.latitude, loc.longitude,
            p.latitude, p.longitude
        )
        // Rounds to one decimal: 3.46 km becomes 34.6, rounds to 35, giving 3.5. The distance
        // limit and the sorts both use this rounded value, so 10.04 km passes a 10.0 limit.
        val rounded = Math.round(exactDist * 10.0) / 10.0
        p.copy(distanceKm = rounded)
    }
    
    // A blank query, a null category or a false flag switches its check off, but the distance
    // limit always applies.
    val filtered = prosWithDistance.filter { p ->
        val matchesQuery = query.isBlank() || 
                p.name.contains(query, ignoreCase = true) || 
                p.businessName.contains(query, ignoreCase = true) || 
                p.bio.contains(query, ignoreCase = true) ||
                p.neighborhood.contains(query, ignoreCase = true) ||
                p.postalCode.contains(query, ignoreCase = true) ||
                p.getServiceCategory().title.contains(query, ignoreCase = true)
        val matchesCat = cat == null || p.category == cat.id
        val matchesPremium = !premiumOnly || p.tier == "PREMIUM"
        val matchesFav = !favsOnly || favIds.contains(p.id)
        val matchesDist = p.distanceKm <= maxDist
        
        matchesQuery && matchesCat && matchesPremium && matchesFav && matchesDist
    }
    
    return when (sortMode) {
        ProSortMode.RATING_VISIBILITY -> {
            // Professionals with equal ratings are ordered by whether they are in the active
            // postal code first, then by nearer distance.
            filtered.sortedWith(DistanceThenComparator(PostalCodeMatchThenComparator(compareByDescending { it.rating }, activeCp)))
        }
        ProSortMode.NEAREST -> {
            // A match on the active postal code outranks distance, so a match at 8 km comes before
            // a non-match at 1 km.
            filtered.sortedWith(ThenByVisibilityScoreDesc(DistanceThenComparator(PostalCodeMatchComparator<ProfessionalEntity>(activeCp))))
        }
        ProSortMode.MOST_JOBS -> {
            filtered.sortedWith(ThenByRatingDesc(CompletedJobsDescendingComparator<ProfessionalEntity>()))
        }
    }
}
