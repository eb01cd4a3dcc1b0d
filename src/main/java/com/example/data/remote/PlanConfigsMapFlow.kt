/*
 * Flow that turns each Firestore query snapshot from source into a list of CloudPlanConfig
 * objects, one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlanConfigsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<CloudPlanConfig>> {

    override suspend fun collect(collector: FlowCollector<List<CloudPlanConfig>>) {
        source.collect(PlanConfigsMapCollector(collector))
    }
}
