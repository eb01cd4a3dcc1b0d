/*
 * Presents a query-snapshot flow as a flow of security audit log lists by sending collection
 * through ObserveAdminSecurityLogsCollector.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminSecurityLogsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<CloudSecurityAuditLog>> {
    override suspend fun collect(collector: FlowCollector<List<CloudSecurityAuditLog>>) {
        // Upstream collection starts only when this flow is collected.
        upstream.collect(ObserveAdminSecurityLogsCollector(collector))
    }
}
