/*
 * Maps each QuerySnapshot from upstream to a CloudQuote list and passes it on. Emission suspends
 * until the downstream collector accepts the list.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ClientQuotesCollector<T>(private val collector: FlowCollector<List<CloudQuote>>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        // Pending server-written timestamps come back as local estimates rather than null.
        val quotes = snapshot.toObjects(CloudQuote::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        collector.emit(quotes)
    }
}
