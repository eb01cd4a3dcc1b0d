/*
 * Runs Director-only admin operations against the local database: creating client or professional
 * accounts, resetting passwords and taking backup snapshots. Each action launches in
 * viewModelScope, checks the Director session, validates input, calls the repository, writes a
 * security-log entry where it succeeds, and answers through an onResult callback. Security logs
 * and backups are exposed as StateFlows that keep collecting for five seconds after the last
 * subscriber leaves. _currentAccount supplies the actor for log entries and _userLocation supplies
 * the area given to new professionals.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.BackupSnapshotEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.UserLocation
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    private val repository = SoluhogarRepository(db.householdDao(), db.professionalDao())

    // SESION AUTH
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    /**
     * Its neighborhood name and postal code are copied into every professional account the admin
     * creates, so the current value at creation time is what gets stored.
     */
    private val _userLocation = MutableStateFlow(UserLocation())

    // REGISTROS DE AUDITORIA DE SEGURIDAD
    val allSecurityLogs = repository.getAllSecurityLogs().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // OPERACIONES ADMIN EXTRA
    fun adminCreateAccount(
        name: String,
        email: String,
        password: String,
        role: String,
        businessName: String = "",
        nifCif: String = "",
        phone: String = "",
        category: String = "GESTOR LIMPIEZA",
        planTier: com.example.data.model.SubscriptionTier = com.example.data.model.SubscriptionTier.BASIC,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The session check runs inside the coroutine, so even a refused call answers through
            // onResult asynchronously.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede registrar cuentas.")
                return@launch
            }
            val trimmedEmail = email.trim()
            // Blocks an ADMIN role in any letter case and the reserved Director email, so no
            // second admin account can be made here.
            if (role.equals("ADMIN", ignoreCase = true) ||
                trimmedEmail.equals("director@admin.example", ignoreCase = true)) {
                onResult(false, "No se pueden crear cuentas de Administrador adicionales.")
                return@launch
            }

            // The lookup uses the trimmed email, and a match stops creation before anything is
            // written.
            val existing = repository.getAccountByEmail(trimmedEmail)
            if (existing != null) {
                onResult(false, "Ya existe una cuenta registrada con el correo $trimmedEmail")
                return@launch
            }

            // Only the exact string PRO takes this branch; any other role, including pro in lower
            // case, becomes a client account.
            if (role == "PRO") {
                val loc = _userLocation.value
                // The registration code ends with the last six digits of the millisecond clock,
                // e.g. 1712345678901 gives ADMIN-AUDITED-RC-678901; a blank phone or neighborhood
                // is replaced by a fixed fallback.
                val createdProAcc = repository.registerProfessionalAccount(
                    name.trim(),
                    trimmedEmail,
                    password.trim(),
                    businessName.trim(),
                    nifCif.trim(),
                    category,
                    "ADMIN-AUDITED-RC-${System.currentTimeMillis().toString().takeLast(6)}",
                    "Certificado Oficial Alta Admin",
                    phone.trim().takeIf { it.isNotBlank() } ?: "+34 600 000 000",
                    loc.neighborhoodName.ifBlank { "Tu zona actual" },
                    tier = planTier,
                    postalCode = loc.postalCode
                )
                // This child coroutine lets the log entry and onResult below go ahead without
                // waiting for onAdminCreatedProfessional.
                launch { onAdminCreatedProfessional(createdProAcc) }
            } else {
                repository.registerClientAccount(name.trim(), trimmedEmail, password.trim())
            }

            // With no account in the session, the Director email is used, so the log entry always
            // names an actor.
            val adminEmail = _currentAccount.value?.email ?: "director@admin.example"
            repository.logSecurityEvent("ADMIN_ACCOUNT_CREATED", adminEmail, "127.0.0.1", "Director dio de alta la cuenta $trimmedEmail ($role)")
            onResult(true, "Cuenta $trimmedEmail registrada en el espacio de almacenamiento local.")
        }
    }

    /**
     * onResult defaults to a no-op, so callers may ignore the outcome.
     */
    fun adminResetPassword(email: String, newPass: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede restablecer claves.")
                return@launch
            }
            val trimmedEmail = email.trim()
            if (trimmedEmail.equals("director@admin.example", ignoreCase = true)) {
                onResult(false, "La contraseña exclusiva del Director no puede modificarse.")
                return@launch
            }
            // A false result is reported as a missing account, and nothing is logged in that case.
            val success = repository.updatePassword(trimmedEmail, newPass.trim())
            if (success) {
                val adminEmail = _currentAccount.value?.email ?: "director@admin.example"
                repository.logSecurityEvent("ADMIN_PASSWORD_RESET", adminEmail, "127.0.0.1", "Director actualizó la contraseña de $trimmedEmail")
                onResult(true, "Contraseña actualizada correctamente para $trimmedEmail")
            } else {
                onResult(false, "No se encontró la cuenta con correo $trimmedEmail")
            }
        }
    }

    // COPIAS DE BACKUP
    val allBackups = repository.getAllBackups().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Stays true from the start of a snapshot until the repository returns it; the UI reads it
     * through isBackingUp.
     */
    private val _isBackingUp = MutableStateFlow(false)
    val isBackingUp: StateFlow<Boolean> = _isBackingUp.asStateFlow()

    fun createBackupSnapshot(description: String = "Copia manual de administrador", onResult: (BackupSnapshotEntity) -> Unit = {}) {
        viewModelScope.launch {
            // A non-Director call returns silently: the flag is never set and onResult is never
            // called.
            if (!isDirectorAdminSession()) return@launch
            _isBackingUp.value = true
            // Holds isBackingUp true for at least 500 ms before the snapshot is taken.
            delay(500)
            val snap = repository.createBackupSnapshot(description)
            // onBackupCreated runs in its own child coroutine, so the flag is cleared and onResult
            // fires without waiting for it.
            launch { onBackupCreated(snap) }
            _isBackingUp.value = false
            onResult(snap)
        }
    }

}
