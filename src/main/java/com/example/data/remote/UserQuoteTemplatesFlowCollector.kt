/*
 * Converts each Firestore query snapshot into a list of templates and passes it to the wrapped
 * collector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserQuoteTemplatesFlowCollector(
    private val collector: FlowCollector<List<CloudQuoteTemplate>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Each template takes its id from the Firestore document id
        val list = value.documents.mapNotNull { it.toObject(CloudQuoteTemplate::class.java)?.copy(id = it.id) }
        // One list is emitted per snapshot, even when it is empty.
        collector.emit(list)
    }
}
