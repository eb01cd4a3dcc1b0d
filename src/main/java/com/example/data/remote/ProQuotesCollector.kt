/*
 * Each upstream QuerySnapshot becomes one CloudQuote list. A snapshot with no documents yields an
 * empty list, which is still emitted.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ProQuotesCollector<T>(private val collector: FlowCollector<List<CloudQuote>>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values other than a QuerySnapshot make this cast throw.
        val snapshot = value as QuerySnapshot
        val quotes = snapshot.toObjects(CloudQuote::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        collector.emit(quotes)
    }
}
