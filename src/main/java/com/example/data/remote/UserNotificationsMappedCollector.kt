/*
 * Converts every incoming query snapshot into a CloudNotification list and hands it to the wrapped
 * collector in the same order.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserNotificationsMappedCollector(
    private val collector: FlowCollector<List<CloudNotification>>
) : FlowCollector<@JvmSuppressWildcards QuerySnapshot> {
    override suspend fun emit(value: @JvmSuppressWildcards QuerySnapshot) {
        // An empty snapshot still emits an empty list. ESTIMATE gives pending server timestamps a
        // local estimate rather than null.
        collector.emit(
            value.toObjects(
                CloudNotification::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
