/*
 * Turns a flow of Firestore query snapshots into a flow of CloudInvoice lists, one list per
 * snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserInvoicesMappedFlow(
    private val upstream: Flow<@JvmSuppressWildcards QuerySnapshot>
) : Flow<List<CloudInvoice>> {
    override suspend fun collect(collector: FlowCollector<List<CloudInvoice>>) {
        // Each collect call runs upstream with a fresh wrapper, so collectors share no state.
        upstream.collect(
            UserInvoicesMappedCollector(collector)
        )
    }
}
