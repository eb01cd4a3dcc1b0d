/*
 * Turns each upstream query snapshot into a CloudReview list and emits it to the wrapped
 * collector.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class PublicReviewsFlowCollector<T>(private val thisUnsafeFlow: FlowCollector<List<CloudReview>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any value that is not a snapshot, null included, fails this cast.
        val snapshot = value as QuerySnapshot
        // ESTIMATE gives server timestamps that are still pending a local estimate instead of
        // null.
        val reviewsList = snapshot.toObjects(CloudReview::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        thisUnsafeFlow.emit(reviewsList)
    }
}
