/*
 * Casts each upstream value to a Firestore QuerySnapshot and forwards its documents downstream, in
 * arrival order, as one CloudMarketplaceRequest list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class MarketplaceRequestsCollector<T>(private val collector: FlowCollector<List<CloudMarketplaceRequest>>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        // ESTIMATE fills pending server timestamps with local estimates instead of null.
        val requests = snapshot.toObjects(CloudMarketplaceRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        collector.emit(requests)
    }
}
