/*
 * Deletes the cloud forum post with the given id through the platform sync service.
 */
package com.example.ui

internal class ForumPostDeletion(
    private val viewModel: MainViewModel,
    private val postId: String
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.deleteCloudForumPost(postId)
    }
}
