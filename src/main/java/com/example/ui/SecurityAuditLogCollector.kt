/*
 * Forwards every emitted batch of cloud security audit logs, including empty ones, to the
 * repository's merge.
 */
package com.example.ui

import com.example.data.remote.CloudSecurityAuditLog
import kotlinx.coroutines.flow.FlowCollector

class SecurityAuditLogCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudSecurityAuditLog>> {
    override suspend fun emit(value: List<CloudSecurityAuditLog>) {
        viewModel.repository.mergeCloudSecurityLogs(value)
    }
}
