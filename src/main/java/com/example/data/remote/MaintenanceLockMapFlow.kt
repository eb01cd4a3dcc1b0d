/*
 * Flow that turns each Firestore document snapshot from source into an AppMaintenanceLockState, or
 * null when the document is absent, with the parsing left to sync.
 */
package com.example.data.remote

import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MaintenanceLockMapFlow(
    private val source: Flow<DocumentSnapshot>,
    private val sync: FirestorePlatformSync
) : Flow<AppMaintenanceLockState?> {

    override suspend fun collect(collector: FlowCollector<AppMaintenanceLockState?>) {
        source.collect(MaintenanceLockMapCollector(collector, sync))
    }
}
