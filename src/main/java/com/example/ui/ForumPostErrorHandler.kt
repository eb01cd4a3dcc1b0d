/*
 * Catch-style handler for the cloud forum post flow that rethrows cancellation and ignores any
 * other error silently.
 */
package com.example.ui

import com.example.data.remote.CloudForumPost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class ForumPostErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudForumPost>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
