/*
 * Hands a newly created quote to the cloud sync repository.
 */
package com.example.ui

import com.example.data.local.QuoteEntity

internal suspend fun MainViewModel.syncCreatedQuote(createdQuote: QuoteEntity) {
        cloudSyncRepository.syncQuote(createdQuote)
    }
