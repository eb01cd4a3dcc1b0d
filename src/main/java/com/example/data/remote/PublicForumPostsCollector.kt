/*
 * Casts each upstream value to a Firestore QuerySnapshot and emits its documents as CloudForumPost
 * objects, one list per snapshot.
 */
package com.example.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class PublicForumPostsCollector<T>(private val collector: FlowCollector<List<CloudForumPost>>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null value or any other type throws here and ends collection.
        val snapshot = value as QuerySnapshot
        val posts = snapshot.toObjects(CloudForumPost::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        collector.emit(posts)
    }
}
