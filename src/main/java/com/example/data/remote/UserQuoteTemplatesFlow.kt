/*
 * Adapts a flow of Firestore query snapshots into a flow of template lists by wrapping each
 * downstream collector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserQuoteTemplatesFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<CloudQuoteTemplate>> {
    override suspend fun collect(collector: FlowCollector<List<CloudQuoteTemplate>>) {
        // Every upstream snapshot is converted by the wrapper.
        flow.collect(UserQuoteTemplatesFlowCollector(collector))
    }
}
