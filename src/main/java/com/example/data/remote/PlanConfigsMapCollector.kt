/*
 * Maps each query snapshot to CloudPlanConfig objects and forwards the list downstream.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PlanConfigsMapCollector(
    private val downstream: FlowCollector<List<CloudPlanConfig>>
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        val snap = value
        // Each document becomes one entry, in query order, and an empty result emits an empty
        // list.
        val configs = snap.toObjects(CloudPlanConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(configs)
    }
}
