// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppointmentEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.SecurityAuditLogEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.local.UserRole
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.util.SystemNotificationHelper
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val database = SoluhogarDatabase.getDatabase(application)
    private val repository = SoluhogarRepository(database)

    // ================================================================
    // DATOS EN VIVO (FLOWS)
    // ================================================================
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * The broadcast, the dismissed id and the lock start from what AppPreferencesManager saved, so
     * they hold their last saved values before any cloud update arrives.
     */
    private val _adminBroadcastMessage = MutableStateFlow<AdminBroadcastMessage?>(AppPreferencesManager.loadAdminBroadcast(application))
    private val _dismissedBroadcastId = MutableStateFlow(AppPreferencesManager.loadDismissedBroadcastId(application))

    private val _maintenanceLockState = MutableStateFlow<AppMaintenanceLockState?>(AppPreferencesManager.loadMaintenanceLock(application))

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves, so a brief gap between collectors does not restart it.
     */
    val allAppointments: StateFlow<List<AppointmentEntity>> = repository.allAppointments.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<AppointmentEntity>())

    /**
     * _currentAccount is read only when the repository emits a new list. Changing the account
     * alone does not filter again until the next emission. With no account the result is an empty
     * list.
     */
    val userAppointments: StateFlow<List<AppointmentEntity>> = repository.allAppointments.map { appointments ->
        val acc = _currentAccount.value
        if (acc == null) {
            emptyList()
        } else {
            appointments.filter { apt ->
                apt.userId == acc.userId
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<AppointmentEntity>())

    /**
     * Keeps appointments whose bookingDate, parsed as an ISO yyyy-MM-dd LocalDate, is between
     * today and three days ahead, both ends included. A booking three days out gives diff 3 and
     * stays; yesterday's gives -1 and is dropped. The list is recomputed only when
     * userAppointments emits, not when the day changes.
     */
    val approachingReminders: StateFlow<List<AppointmentEntity>> = userAppointments.map { list ->
        val today = java.time.LocalDate.now()
        list.filter { apt ->
            val aptDate = java.time.LocalDate.parse(apt.bookingDate)
            val diff = java.time.temporal.ChronoUnit.DAYS.between(today, aptDate)
            diff in 0..3 
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<AppointmentEntity>())

    // ----------------------------------------------------------------
    // MANEJADORES DE CALENDARIO / AGENDA
    // ----------------------------------------------------------------
    private val _selectedCalendarDate = MutableStateFlow(java.time.LocalDate.now().toString())
    /**
     * The selected day is an ISO date string, starting at today's LocalDate.toString().
     */
    val selectedCalendarDate = _selectedCalendarDate.asStateFlow()

    private val _showCalendarDialog = MutableStateFlow(false)
    val showCalendarDialog = _showCalendarDialog.asStateFlow()

    private val _showBookAppointmentDialog = MutableStateFlow(false)
    val showBookAppointmentDialog = _showBookAppointmentDialog.asStateFlow()

    private val _appointmentTargetPro = MutableStateFlow<ProfessionalEntity?>(null)
    val appointmentTargetPro = _appointmentTargetPro.asStateFlow()

    private val _appointmentTargetRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val appointmentTargetRequest = _appointmentTargetRequest.asStateFlow()

}
