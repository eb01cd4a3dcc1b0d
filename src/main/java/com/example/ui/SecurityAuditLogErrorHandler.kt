/*
 * Catch-style handler for the security audit log flow that rethrows cancellation so the coroutine
 * stops.
 */
package com.example.ui

import com.example.data.remote.CloudSecurityAuditLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class SecurityAuditLogErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<CloudSecurityAuditLog>>, e: Throwable) {
        // Any other error is ignored, and nothing is emitted to the collector.
        if (e is CancellationException) throw e
    }
}
