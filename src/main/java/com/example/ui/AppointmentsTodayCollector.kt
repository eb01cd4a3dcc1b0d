/*
 * Filters each appointment list down to pending reminders dated today or tomorrow and emits
 * exactly one result per upstream list.
 */
package com.example.ui

import com.example.data.local.AppointmentEntity
import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsTodayCollector(
    private val downstream: FlowCollector<List<AppointmentEntity>>
) : FlowCollector<List<AppointmentEntity>> {
    override suspend fun emit(value: List<AppointmentEntity>) {
        // Dates are recomputed on every emit, so the window shifts after midnight; matching is by
        // string, so dateDisplay must use this zero-padded form.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val todayStr = sdf.format(java.util.Date())
        val calendar = java.util.Calendar.getInstance()
        // Adding to DAY_OF_YEAR rolls over into the next month or year.
        calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val tomorrowStr = sdf.format(calendar.time)

        // Dismissed reminders and any status other than CONFIRMADA or PROGRAMADA are dropped.
        val pendingReminders = value.filter {
            !it.isReminderDismissed &&
                    (it.status == "CONFIRMADA" || it.status == "PROGRAMADA") &&
                    (it.dateDisplay == todayStr || it.dateDisplay == tomorrowStr)
        }

        downstream.emit(pendingReminders)
    }
}
