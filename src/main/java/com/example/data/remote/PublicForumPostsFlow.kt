/*
 * Adapts an untyped upstream flow into lists of CloudForumPost by routing each collection through
 * a PublicForumPostsCollector.
 */
package com.example.data.remote

/**
 * Public forum posts flow operator mapping.
 */
class PublicForumPostsFlow(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : kotlinx.coroutines.flow.Flow<List<CloudForumPost>> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<CloudForumPost>>) {
        // The upstream flow is collected afresh on every downstream collect call.
        flow.collect(
            com.example.data.remote.PublicForumPostsCollector(
                collector
            )
        )
    }
}
