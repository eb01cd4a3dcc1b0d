/*
 * Merges each batch of cloud quote templates into the view model's template state and saves the
 * merged list, where a cloud entry replaces any local one with the same id.
 */
package com.example.ui

import com.example.data.model.QuoteTemplate
import com.example.data.remote.CloudQuoteTemplate
import kotlinx.coroutines.flow.FlowCollector

class QuoteTemplateSyncCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudQuoteTemplate>> {
    override suspend fun emit(value: List<CloudQuoteTemplate>) {
        // An empty batch leaves local templates and storage untouched.
        if (value.isNotEmpty()) {
            val convertedTemplates: List<QuoteTemplate> = value.map { cloud -> cloud.toQuoteTemplate() }
            val cloudTemplateIds = convertedTemplates.map { it.id }.toSet()
            // Cloud templates come first, followed by local ones the cloud does not know about
            val updatedList = convertedTemplates + viewModel._quoteTemplates.value.filter { it.id !in cloudTemplateIds }
            viewModel._quoteTemplates.value = updatedList
            viewModel.savePersistedQuoteTemplates(updatedList)
        }
    }
}
