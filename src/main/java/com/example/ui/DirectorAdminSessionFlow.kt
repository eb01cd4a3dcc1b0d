/*
 * Maps each emitted user account, including null, to whether it is a director admin session,
 * re-evaluating on every emission of the source flow.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DirectorAdminSessionFlow(
    private val flowSource: Flow<UserAccountEntity?>,
    private val viewModel: MainViewModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flowSource.collect { user ->
            collector.emit(viewModel.isDirectorAdminSession(user))
        }
    }
}
