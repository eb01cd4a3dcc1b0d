/*
 * Holds the screen state for the main UI: appointment lists built from the repository, flags for
 * the calendar and booking dialogs, and admin-only controls for a global broadcast and a
 * maintenance lock. Appointment flows start from repository.allAppointments. They are narrowed to
 * the current account and then to the next few days, and each is shared through stateIn with a
 * five-second WhileSubscribed window. Admin actions follow one order: check
 * isDirectorAdminSession, build the record, save it through AppPreferencesManager and push it into
 * its MutableStateFlow, then publish and log in a coroutine before calling onResult. Incoming
 * cloud copies of the broadcast and the lock are written back into the same preferences and flows.
 */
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

    fun setSelectedCalendarDate(dateStr: String) {
        _selectedCalendarDate.value = dateStr
    }

    /**
     * A null argument keeps the date already selected and only shows the dialog.
     */
    fun openCalendarDialog(dateStr: String? = null) {
        if (dateStr != null) {
            _selectedCalendarDate.value = dateStr
        }
        _showCalendarDialog.value = true
    }

    fun closeCalendarDialog() {
        _showCalendarDialog.value = false
    }

    /**
     * Both targets are overwritten on every call, so opening with no arguments clears a target
     * left from an earlier open.
     */
    fun openBookAppointmentDialog(targetPro: ProfessionalEntity? = null, targetRequest: ServiceRequestEntity? = null) {
        _appointmentTargetPro.value = targetPro
        _appointmentTargetRequest.value = targetRequest
        _showBookAppointmentDialog.value = true
    }

    /**
     * Targets are reset on close, so the next open never sees a stale professional or request.
     */
    fun closeBookAppointmentDialog() {
        _showBookAppointmentDialog.value = false
        _appointmentTargetPro.value = null
        _appointmentTargetRequest.value = null
    }

    // ================================================================
    // FUNCIONES DE CONSUMO DE DATOS E INTERACCIONES
    // ================================================================

    private fun logSecurityAction(actionType: String, description: String, relatedEntity: String = "SISTEMA") {
        // Runs in its own coroutine and reads the account when it starts. With no session, the
        // entry is credited to a placeholder email with the GUEST role.
        viewModelScope.launch {
            val account = _currentAccount.value
            repository.logSecurityAction(
                actorEmail = account?.email ?: "anonymous@app.example",
                actorRole = account?.role ?: UserRole.GUEST,
                actionType = actionType,
                description = description,
                relatedEntity = relatedEntity
            )
        }
    }

    fun deleteBackup(id: String) {
        viewModelScope.launch {
            // The gate is checked inside the coroutine, before the repository call. A non-director
            // session returns without deleting or logging.
            if (!isDirectorAdminSession()) return@launch
            repository.deleteBackup(id)
            launch { logSecurityAction("BACKUP_DELETE", "Respaldo eliminado: $id", id) }
        }
    }

    fun runSecurityIntegrityCheck(onResult: (SecurityAuditLogEntity) -> Unit = {}) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) return@launch
            // onResult gets the repository's audit entry only after the check finishes, and it
            // runs on viewModelScope's main dispatcher.
            val result = repository.runSecurityIntegrityCheck()
            launch { logSecurityAction("SECURITY_CHECK", "Verificación de integridad ejecutada") }
            onResult(result)
        }
    }

    fun sendAdminBroadcast(
        title: String,
        message: String,
        category: String = "AVISO",
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // The gate and the validation run synchronously. A rejection calls onResult at once with a
        // message for the user, and nothing is saved or published.
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede enviar avisos globales.")
            return
        }
        val cleanMessage = message.trim()
        if (cleanMessage.isBlank()) {
            onResult(false, "Escribe el texto del mensaje antes de enviarlo.")
            return
        }
        // A blank title falls back to a fixed default. The title is capped at 140 characters and
        // the message at 1500.
        val cleanTitle = title.trim().ifBlank { "Comunicado de Dirección SOLUHOGAR" }
        // The category is upper-cased with Locale.ROOT, so the match does not depend on the device
        // locale. "urgente" becomes URGENTE, while an unknown value such as "info" becomes AVISO.
        val normalizedCategory = category.uppercase(Locale.ROOT).let {
            if (it in setOf("AVISO", "MANTENIMIENTO", "CORRECCION", "MENCION", "URGENTE")) it else "AVISO"
        }
        val app = getApplication<Application>()
        val senderEmail = _currentAccount.value?.email ?: "director@admin.example"
        // The id is built from the current time in milliseconds, so each send gets a fresh id and
        // receivers treat it as a new broadcast.
        val broadcast = AdminBroadcastMessage(
            id = "bcast_${System.currentTimeMillis()}",
            title = cleanTitle.take(140),
            message = cleanMessage.take(1500),
            category = normalizedCategory,
            senderEmail = senderEmail,
            updatedAtMillis = System.currentTimeMillis(),
            isActive = true
        )
        // The broadcast is saved and emitted before publishing, so this device shows it at once
        // while the repository call is still pending.
        AppPreferencesManager.saveAdminBroadcast(app, broadcast)
        _adminBroadcastMessage.value = broadcast
        // Replaces only the in-memory dismissed id, so an earlier dismissal no longer hides the
        // new broadcast here. The dismissed id saved in preferences is left as it was.
        _dismissedBroadcastId.value = ""

        // onResult(true) runs only after publishAdminBroadcast returns, by which time the local
        // copy is already saved and shown.
        viewModelScope.launch {
            repository.publishAdminBroadcast(broadcast)
            logSecurityAction("ADMIN_BROADCAST", "[$normalizedCategory] $cleanTitle")
            onResult(true, "Aviso global enviado.")
        }
    }

    fun clearAdminBroadcast(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede retirar avisos globales.")
            return
        }
        val app = getApplication<Application>()
        val previous = _adminBroadcastMessage.value
        // The closing record reuses the previous id, title and category, so receivers can tell
        // which broadcast ended. isActive false with an empty message is what
        // handleIncomingAdminBroadcast treats as a removal.
        val closed = AdminBroadcastMessage(
            id = previous?.id?.takeIf { it.isNotBlank() } ?: "bcast_closed",
            title = previous?.title?.takeIf { it.isNotBlank() } ?: "Comunicado cerrado",
            message = "",
            category = previous?.category ?: "AVISO",
            senderEmail = _currentAccount.value?.email ?: "director@admin.example",
            updatedAtMillis = System.currentTimeMillis(),
            isActive = false
        )
        // Local state is cleared before publishing, so the banner disappears on this device
        // straight away.
        AppPreferencesManager.saveAdminBroadcast(app, null)
        _adminBroadcastMessage.value = null

        viewModelScope.launch {
            repository.publishAdminBroadcast(closed)
            logSecurityAction("ADMIN_BROADCAST_CLEAR", closed.title)
            onResult(true, "Aviso global retirado.")
        }
    }

    fun dismissAdminBroadcast() {
        // With no current broadcast there is nothing to dismiss, and the call returns.
        val broadcastId = _adminBroadcastMessage.value?.id ?: return
        val app = getApplication<Application>()
        // Saves the id so it is read back by handleIncomingAdminBroadcast when the next cloud copy
        // arrives.
        AppPreferencesManager.markBroadcastDismissed(app, broadcastId)
        _dismissedBroadcastId.value = broadcastId
    }

    fun setMaintenanceLock(
        enabled: Boolean,
        title: String = "SOLUHOGAR en Mantenimiento",
        message: String = "Estamos realizando mejoras técnicas en la plataforma. Volveremos en breve.",
        estimatedReturnText: String = "",
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede bloquear o desbloquear la app.")
            return
        }
        val app = getApplication<Application>()
        val senderEmail = _currentAccount.value?.email ?: "director@admin.example"
        // A blank title or message falls back to a default. Lengths are capped at 140 for the
        // title, 1500 for the message and 120 for the return text. The record is stored whether it
        // enables or disables the lock.
        val nextLock = AppMaintenanceLockState(
            isEnabled = enabled,
            title = title.trim().ifBlank { "SOLUHOGAR en Mantenimiento" }.take(140),
            message = message.trim().ifBlank { "Estamos realizando mejoras técnicas y de seguridad en SOLUHOGAR. Volveremos enseguida." }.take(1500),
            estimatedReturnText = estimatedReturnText.trim().take(120),
            senderEmail = senderEmail,
            updatedAtMillis = System.currentTimeMillis()
        )
        // Same order as broadcasts: save, emit, then publish and log asynchronously.
        AppPreferencesManager.saveMaintenanceLock(app, nextLock)
        _maintenanceLockState.value = nextLock

        viewModelScope.launch {
            repository.publishMaintenanceLock(nextLock)
            logSecurityAction(
                "MAINTENANCE_LOCK",
                if (enabled) "Bloqueo activado por $senderEmail" else "Bloqueo desactivado por $senderEmail"
            )
            onResult(true, if (enabled) "App bloqueada." else "App desbloqueada.")
        }
    }

    /**
     * A null, inactive or blank-message broadcast clears both the saved copy and the flow. This
     * matches what clearAdminBroadcast publishes.
     */
    private fun handleIncomingAdminBroadcast(cloudBroadcast: AdminBroadcastMessage?) {
        val app = getApplication<Application>()
        if (cloudBroadcast == null || !cloudBroadcast.isActive || cloudBroadcast.message.isBlank()) {
            AppPreferencesManager.saveAdminBroadcast(app, null)
            _adminBroadcastMessage.value = null
            return
        }

        // Captured before the overwrite, so the check below can tell a new broadcast from a repeat
        // of the one already shown.
        val previousId = _adminBroadcastMessage.value?.id
        AppPreferencesManager.saveAdminBroadcast(app, cloudBroadcast)
        _adminBroadcastMessage.value = cloudBroadcast
        // Reloaded from preferences, which markBroadcastDismissed writes, so any in-memory value
        // set by sendAdminBroadcast is replaced.
        _dismissedBroadcastId.value = AppPreferencesManager.loadDismissedBroadcastId(app)

        // Notify only for a broadcast that is new and not dismissed by the user
        if (cloudBroadcast.id != previousId && cloudBroadcast.id != _dismissedBroadcastId.value) {
            // runCatching discards any failure while showing the notification, so the state
            // already updated above stays in place.
            runCatching {
                SystemNotificationHelper.showLocalNotification(
                    context = app,
                    title = cloudBroadcast.title.ifBlank { "Comunicado SOLUHOGAR" },
                    body = cloudBroadcast.message
                )
            }
        }
    }

    private fun handleIncomingMaintenanceLock(cloudLock: AppMaintenanceLockState?) {
        // Unlike broadcasts, a null lock is ignored and the current state is kept. Any non-null
        // state, enabled or not, replaces both the saved and the in-memory copy.
        if (cloudLock == null) return
        val app = getApplication<Application>()
        AppPreferencesManager.saveMaintenanceLock(app, cloudLock)
        _maintenanceLockState.value = cloudLock
    }

}
