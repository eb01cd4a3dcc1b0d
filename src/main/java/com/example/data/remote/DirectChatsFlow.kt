/*
 * Exposes a Firestore snapshot flow as a flow of CloudDirectChatMessage lists, mapping each
 * snapshot through DirectChatsFlowCollector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DirectChatsFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<CloudDirectChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<CloudDirectChatMessage>>) {
        // Each collect call collects the source flow again.
        flow.collect(DirectChatsFlowCollector<List<CloudDirectChatMessage>>(collector))
    }
}
