/*
 * Converts each query snapshot of security audit logs into CloudSecurityAuditLog objects and emits
 * the whole list downstream, one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminSecurityLogsCollector(
    private val downstream: FlowCollector<List<CloudSecurityAuditLog>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are estimated locally rather than left null.
        val list = value.toObjects(CloudSecurityAuditLog::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(list)
    }
}
