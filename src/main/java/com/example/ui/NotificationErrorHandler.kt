/*
 * Catch-style handler for the cloud notification flow that rethrows cancellation and ignores every
 * other error without emitting.
 */
package com.example.ui

import com.example.data.remote.CloudNotification
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class NotificationErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudNotification>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
