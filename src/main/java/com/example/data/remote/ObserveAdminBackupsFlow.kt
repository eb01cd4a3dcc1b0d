/*
 * Wraps a query-snapshot flow so that every collection goes through ObserveAdminBackupsCollector,
 * which turns each snapshot into a backup list.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminBackupsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<CloudBackupSnapshot>> {
    override suspend fun collect(collector: FlowCollector<List<CloudBackupSnapshot>>) {
        // Nothing upstream runs until this flow is collected.
        upstream.collect(ObserveAdminBackupsCollector(collector))
    }
}
