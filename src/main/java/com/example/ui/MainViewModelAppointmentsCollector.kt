/*
 * Forwards every appointments list from the flow to the repository merge, one call per emission,
 * in arrival order.
 */
package com.example.ui

import com.example.data.remote.CloudAppointment
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelAppointmentsCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudAppointment>> {
    override suspend fun emit(value: List<CloudAppointment>) {
        viewModel.repository.mergeCloudAppointments(value)
    }
}
