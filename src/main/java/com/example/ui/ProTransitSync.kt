/*
 * Pushes the transit state "EN_ROUTE" for one quote to cloud sync.
 */
package com.example.ui

class ProTransitSync(private val model: MainViewModel, private val quoteId: String) {
    suspend fun run() {
        model.cloudSyncRepository.syncQuoteTransit(quoteId, "EN_ROUTE")
    }
}
