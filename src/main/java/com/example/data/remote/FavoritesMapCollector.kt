/*
 * Maps each query snapshot to a list of CloudFavorite objects and forwards it downstream.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesMapCollector(
    private val downstream: FlowCollector<List<CloudFavorite>>
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        val snap = value
        // Server timestamps that are not yet committed are read as local estimates instead of
        // null, and an empty result gives an empty list.
        val list = snap.toObjects(CloudFavorite::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(list)
    }
}
