/*
 * Turns a flow of Firestore query snapshots into a flow of CloudNotification lists, emitting one
 * list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserNotificationsMappedFlow(
    private val upstream: Flow<@JvmSuppressWildcards QuerySnapshot>
) : Flow<List<CloudNotification>> {
    override suspend fun collect(collector: FlowCollector<List<CloudNotification>>) {
        // A new wrapper per collect call keeps each downstream collector's mapping separate.
        upstream.collect(
            UserNotificationsMappedCollector(collector)
        )
    }
}
