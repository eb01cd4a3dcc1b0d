/*
 * Sends a newly created review through firestoreSocialSync.
 */
package com.example.ui

import com.example.data.local.ReviewEntity

internal suspend fun MainViewModel.runReviewSync(createdReview: ReviewEntity) {
    firestoreSocialSync.syncReview(createdReview)
}
