/*
 * Forwards each admin broadcast message from a flow to the view model's handler, one at a time as
 * emitted.
 */
package com.example.ui

import com.example.data.preferences.AdminBroadcastMessage

import kotlinx.coroutines.flow.FlowCollector

internal class AdminBroadcastCollector(
    private val model: MainViewModel,
) : FlowCollector<AdminBroadcastMessage?> {
    override suspend fun emit(value: AdminBroadcastMessage?) {
        model.handleIncomingAdminBroadcast(value)
    }
}
