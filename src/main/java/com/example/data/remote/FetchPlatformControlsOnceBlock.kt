/*
 * Reads the admin broadcast and maintenance-lock documents from app_updates once each, one after
 * the other, and passes any existing snapshot to FirestorePlatformSync for parsing.
 */
package com.example.data.remote

import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal class FetchPlatformControlsOnceBlock(
    private val firestore: FirebaseFirestore,
    private val sync: FirestorePlatformSync
) {
    // Each read is independent; any failure but cancellation yields null for that part only.
    suspend operator fun invoke(scope: CoroutineScope): Pair<AdminBroadcastMessage?, AppMaintenanceLockState?> {
        val broadcast = try {
            val snap = firestore.collection("app_updates").document("admin_broadcast").get().await()
            // A missing document gives null, just as a failed read does, so callers cannot tell
            // the two apart.
            if (snap.exists()) sync.parseBroadcastSnap(snap) else null
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        val maintenance = try {
            val snap = firestore.collection("app_updates").document("maintenance_lock").get().await()
            if (snap.exists()) sync.parseMaintenanceSnap(snap) else null
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        // Example: if the broadcast read succeeds and the maintenance read throws, the result is
        // (message, null).
        return broadcast to maintenance
    }
}
