/*
 * Converts every incoming query snapshot into a CloudInvoice list and passes it straight to the
 * wrapped collector, keeping snapshot order and count.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserInvoicesMappedCollector(
    private val collector: FlowCollector<List<CloudInvoice>>
) : FlowCollector<@JvmSuppressWildcards QuerySnapshot> {
    override suspend fun emit(value: @JvmSuppressWildcards QuerySnapshot) {
        // ESTIMATE makes server timestamps that are still pending read as a local-clock estimate
        // instead of null.
        collector.emit(
            value.toObjects(
                CloudInvoice::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
