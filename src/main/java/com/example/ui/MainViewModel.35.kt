/*
 * Turns appointment actions from the UI into repository writes, each running in its own
 * viewModelScope coroutine. Scheduling saves the appointment, moves the selected calendar date to
 * it and closes the booking dialog. It then either queues an offline action or starts a
 * notification. Status changes and deletes always finish the repository write before a child
 * coroutine sends the matching notification.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppointmentEntity
import com.example.data.model.ServiceCategory
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository = SoluhogarRepository.getInstance(application)

    /**
     * Holds the display-format date string rather than a timestamp; null means no date is
     * selected.
     */
    private val _selectedCalendarDate = MutableStateFlow<String?>(null)

    fun scheduleNewAppointment(
        requestId: String?,
        serviceTitle: String,
        category: String,
        clientName: String,
        clientEmail: String,
        clientPhone: String,
        clientAddress: String,
        proId: String,
        proName: String,
        proPhone: String,
        appointmentDate: Long,
        dateDisplay: String,
        timeSlot: String,
        notes: String,
        onResult: (AppointmentEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            // Suspends until the repository returns the stored entity, whose id later goes into
            // the offline payload or the notification; the status is always CONFIRMADA here.
            val apt = repository.scheduleAppointment(
                requestId = requestId,
                serviceTitle = serviceTitle,
                category = category,
                clientName = clientName,
                clientEmail = clientEmail,
                clientPhone = clientPhone,
                clientAddress = clientAddress,
                proId = proId,
                proName = proName,
                proPhone = proPhone,
                appointmentDate = appointmentDate,
                dateDisplay = dateDisplay,
                timeSlot = timeSlot,
                notes = notes,
                status = "CONFIRMADA"
            )
            // Jump the calendar to the new appointment date
            _selectedCalendarDate.value = dateDisplay
            closeBookAppointmentDialog()

            // Read only after the local write, so the appointment is saved either way; exactly one
            // of queueing or notifying happens.
            if (OfflineSyncManager.isOffline) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.SCHEDULE_APPOINTMENT,
                    title = "Cita: $serviceTitle",
                    description = "$dateDisplay • $timeSlot ($proName)",
                    payloadJson = "{\"id\":\"${apt.id}\",\"requestId\":\"${requestId ?: ""}\"}"
                )
            } else {
                // Started as a child so onResult below runs without waiting for the notification
                // to finish.
                launch {
                    notifyAppointmentCreated(apt)
                }
            }
            onResult(apt)
        }
    }

    fun updateAppointmentStatus(id: String, newStatus: String) {
        viewModelScope.launch {
            repository.updateAppointmentStatus(id, newStatus)
            // Starts only after the repository update returns, so the notification reflects the
            // saved status.
            launch {
                notifyAppointmentStatusChanged(id, newStatus)
            }
        }
    }

    fun dismissAppointmentReminder(id: String) {
        viewModelScope.launch {
            repository.dismissAppointmentReminder(id)
        }
    }

    fun deleteAppointment(id: String) {
        viewModelScope.launch {
            repository.deleteAppointment(id)
            // Starts only after the repository delete returns.
            launch {
                notifyAppointmentDeleted(id)
            }
        }
    }

    private data class ProFilterCriteria(
        val query: String,
        val cat: ServiceCategory?,
        val premiumOnly: Boolean,
        val favsOnly: Boolean
    )
}
