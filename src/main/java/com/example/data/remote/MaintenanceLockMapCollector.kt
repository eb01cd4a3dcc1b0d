/*
 * Maps each document snapshot to a maintenance lock state through sync and emits it downstream.
 */
package com.example.data.remote

import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class MaintenanceLockMapCollector(
    private val downstream: FlowCollector<AppMaintenanceLockState?>,
    private val sync: FirestorePlatformSync
) : FlowCollector<DocumentSnapshot> {

    override suspend fun emit(value: DocumentSnapshot) {
        val snap = value
        // A missing document emits null instead of being skipped, so downstream gets exactly one
        // value per snapshot.
        val parsed = if (snap.exists()) sync.parseMaintenanceSnap(snap) else null
        downstream.emit(parsed)
    }
}
