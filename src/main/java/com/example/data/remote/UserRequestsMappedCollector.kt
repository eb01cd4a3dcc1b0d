/*
 * Converts every incoming query snapshot into a CloudServiceRequest list and forwards it to the
 * wrapped collector, one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserRequestsMappedCollector(
    private val collector: FlowCollector<List<CloudServiceRequest>>
) : FlowCollector<@JvmSuppressWildcards QuerySnapshot> {
    override suspend fun emit(value: @JvmSuppressWildcards QuerySnapshot) {
        // If toObjects throws while mapping a document, the exception leaves emit and ends the
        // collection.
        collector.emit(
            value.toObjects(
                CloudServiceRequest::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
