package com.example.ui

internal class UpvoteForumPostWork(
    private val model: MainViewModel,
    private val postId: String
) {
    suspend fun run() {
        // Sync the upvote to Firestore
        model.firestorePlatformSync.syncForumUpvote(postId)
    }
}
