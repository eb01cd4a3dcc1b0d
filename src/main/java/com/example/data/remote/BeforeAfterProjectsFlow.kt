/*
 * Exposes a Firestore snapshot flow as a flow of CloudBeforeAfterProject lists, mapping each
 * snapshot through BeforeAfterProjectsFlowCollector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BeforeAfterProjectsFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<CloudBeforeAfterProject>> {
    override suspend fun collect(collector: FlowCollector<List<CloudBeforeAfterProject>>) {
        // Each collect call collects the source flow again.
        flow.collect(BeforeAfterProjectsFlowCollector<List<CloudBeforeAfterProject>>(collector))
    }
}
