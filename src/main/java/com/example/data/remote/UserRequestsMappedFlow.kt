/*
 * Turns a flow of Firestore query snapshots into a flow of CloudServiceRequest lists, emitting one
 * list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserRequestsMappedFlow(
    private val upstream: Flow<@JvmSuppressWildcards QuerySnapshot>
) : Flow<List<CloudServiceRequest>> {
    override suspend fun collect(collector: FlowCollector<List<CloudServiceRequest>>) {
        // Every collect call wraps the given collector anew, so separate collectors never share a
        // wrapper.
        upstream.collect(
            UserRequestsMappedCollector(collector)
        )
    }
}
