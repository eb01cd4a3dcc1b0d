/*
 * Converts each Firestore query snapshot into a CloudAppointment list and passes it to the wrapped
 * downstream collector.
 */
package com.example.data.remote

import kotlinx.coroutines.flow.FlowCollector

class AppointmentsFlowCollector<T>(private val collector: FlowCollector<List<CloudAppointment>>) : kotlinx.coroutines.flow.FlowCollector<com.google.firebase.firestore.QuerySnapshot> {
    // Pending server timestamps are reported as local estimates instead of null.
    override suspend fun emit(value: com.google.firebase.firestore.QuerySnapshot) {
        // One list per snapshot, in document order; an empty result emits an empty list.
        collector.emit(value.toObjects(CloudAppointment::class.java, com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }

}
