/*
 * Exposes a Firestore snapshot flow as a flow of CloudProfessionalProfile lists, mapping each
 * snapshot through PublicProfessionalsFlowCollector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PublicProfessionalsFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<CloudProfessionalProfile>> {
    override suspend fun collect(collector: FlowCollector<List<CloudProfessionalProfile>>) {
        // Each collect call collects the source flow again.
        flow.collect(PublicProfessionalsFlowCollector<List<CloudProfessionalProfile>>(collector))
    }
}
