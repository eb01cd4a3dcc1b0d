/*
 * Flow that turns each Firestore document snapshot into CloudProSettings, and emits null while the
 * document does not exist.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProSettingsMapFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<CloudProSettings?> {

    override suspend fun collect(collector: FlowCollector<CloudProSettings?>) {
        source.collect(ProSettingsMapCollector(collector))
    }
}
