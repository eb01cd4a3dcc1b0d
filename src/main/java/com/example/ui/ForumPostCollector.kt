/*
 * Passes every emitted batch of cloud forum posts, empty ones included, directly to the
 * repository's forum merge.
 */
package com.example.ui

import com.example.data.remote.CloudForumPost
import kotlinx.coroutines.flow.FlowCollector

class ForumPostCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudForumPost>> {
    override suspend fun emit(value: List<CloudForumPost>) {
        viewModel.repository.mergeCloudForumPosts(value)
    }
}
