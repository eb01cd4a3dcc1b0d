/*
 * Turns each admin broadcast document snapshot into a parsed message, or into null when the
 * document does not exist, and forwards it.
 */
package com.example.data.remote

import com.example.data.preferences.AdminBroadcastMessage
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminBroadcastCollector(
    private val downstream: FlowCollector<AdminBroadcastMessage?>,
    private val sync: FirestorePlatformSync
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // Downstream null means the document is absent at this snapshot.
        val message = if (value.exists()) sync.parseBroadcastSnap(value) else null
        downstream.emit(message)
    }
}
