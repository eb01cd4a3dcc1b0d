/*
 * Turns each Firestore query snapshot into a list of CloudBackupSnapshot objects and emits that
 * list downstream, one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveAdminBackupsCollector(
    private val downstream: FlowCollector<List<CloudBackupSnapshot>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate instead of null.
        val list = value.toObjects(CloudBackupSnapshot::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(list)
    }
}
