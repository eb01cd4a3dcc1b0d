/*
 * Exposes a Firestore snapshot flow as a flow of CloudAppointment lists, mapping each snapshot
 * through AppointmentsFlowCollector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppointmentsFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<CloudAppointment>> {
    override suspend fun collect(collector: FlowCollector<List<CloudAppointment>>) {
        // Each collect call collects the source flow again.
        flow.collect(AppointmentsFlowCollector<List<CloudAppointment>>(collector))
    }
}
