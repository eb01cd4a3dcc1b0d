/*
 * Records the quote as accepted, then sets the linked request and marketplace status to ACCEPTED.
 * If the first call throws, the second never runs.
 */
package com.example.ui

import kotlinx.coroutines.CoroutineScope

internal class AcceptQuoteBlock(
    private val model: MainViewModel,
    private val quoteId: String,
    private val requestId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.firestorePlatformSync.syncQuoteAccepted(quoteId)
        model.firestorePlatformSync.syncRequestAndMarketplaceStatus(requestId, "ACCEPTED")
    }
}
