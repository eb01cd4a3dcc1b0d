/*
 * Converts each document snapshot to CloudProSettings and emits one value downstream per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProSettingsMapCollector(
    private val downstream: FlowCollector<CloudProSettings?>
) : FlowCollector<DocumentSnapshot> {

    override suspend fun emit(value: DocumentSnapshot) {
        val snap = value
        val pro = if (snap.exists()) {
            // Server timestamps that are not yet committed are read as local estimates instead of
            // null.
            snap.toObject(CloudProSettings::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } else {
            null
        }
        downstream.emit(pro)
    }
}
