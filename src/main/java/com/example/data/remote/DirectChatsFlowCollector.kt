/*
 * Converts each Firestore query snapshot into a CloudDirectChatMessage list and passes it to the
 * wrapped downstream collector.
 */
package com.example.data.remote

import kotlinx.coroutines.flow.FlowCollector

class DirectChatsFlowCollector<T>(private val collector: FlowCollector<List<CloudDirectChatMessage>>) : kotlinx.coroutines.flow.FlowCollector<com.google.firebase.firestore.QuerySnapshot> {
    // Pending server timestamps are reported as local estimates instead of null.
    override suspend fun emit(value: com.google.firebase.firestore.QuerySnapshot) {
        // One list per snapshot, in document order; an empty result emits an empty list.
        collector.emit(value.toObjects(CloudDirectChatMessage::class.java, com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }

}
