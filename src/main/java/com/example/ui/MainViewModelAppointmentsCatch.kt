/*
 * Catch handler for the appointments flow: rethrowing cancellation keeps coroutine shutdown
 * working, while any other error ends collection quietly with no emission.
 */
package com.example.ui

import com.example.data.remote.CloudAppointment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelAppointmentsCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudAppointment>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
