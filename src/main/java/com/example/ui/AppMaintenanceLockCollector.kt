/*
 * Forwards each maintenance lock state from a flow to the view model's handler, one at a time as
 * emitted.
 */
package com.example.ui

import com.example.data.preferences.AppMaintenanceLockState

import kotlinx.coroutines.flow.FlowCollector

internal class AppMaintenanceLockCollector(
    private val model: MainViewModel,
) : FlowCollector<AppMaintenanceLockState?> {
    override suspend fun emit(value: AppMaintenanceLockState?) {
        model.handleIncomingMaintenanceLock(value)
    }
}
