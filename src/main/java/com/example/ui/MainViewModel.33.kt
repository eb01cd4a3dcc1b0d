// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

}
