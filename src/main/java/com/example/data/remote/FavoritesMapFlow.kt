/*
 * Flow that turns each Firestore query snapshot from source into a list of CloudFavorite objects,
 * one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<CloudFavorite>> {

    override suspend fun collect(collector: FlowCollector<List<CloudFavorite>>) {
        source.collect(FavoritesMapCollector(collector))
    }
}
