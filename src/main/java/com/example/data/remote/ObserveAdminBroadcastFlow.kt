/*
 * Maps a document-snapshot flow to broadcast messages by wrapping the collector in
 * ObserveAdminBroadcastCollector with the shared FirestorePlatformSync parser.
 */
package com.example.data.remote

import com.example.data.preferences.AdminBroadcastMessage
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminBroadcastFlow(
    private val upstream: Flow<DocumentSnapshot>,
    private val sync: FirestorePlatformSync
) : Flow<AdminBroadcastMessage?> {
    override suspend fun collect(collector: FlowCollector<AdminBroadcastMessage?>) {
        // Each collect call builds its own adapter, so each subscriber maps snapshots on its own.
        upstream.collect(ObserveAdminBroadcastCollector(collector, sync))
    }
}
