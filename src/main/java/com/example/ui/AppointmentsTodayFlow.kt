/*
 * Wraps an appointment flow so every upstream list passes through AppointmentsTodayCollector,
 * which emits its filtered list; each collect runs a fresh upstream collection.
 */
package com.example.ui

import com.example.data.local.AppointmentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the appointments due today or tomorrow whose reminder is still pending.
 */
internal class AppointmentsTodayFlow(
    private val upstream: Flow<List<AppointmentEntity>>
) : Flow<List<AppointmentEntity>> {
    override suspend fun collect(collector: FlowCollector<List<AppointmentEntity>>) {
        upstream.collect(AppointmentsTodayCollector(collector))
    }
}
