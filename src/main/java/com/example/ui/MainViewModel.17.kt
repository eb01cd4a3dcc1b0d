// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.QuoteEntity
import com.example.data.local.UserAccountEntity
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.CloudSyncRepository
import com.example.data.repository.SoluhogarRepository
import com.example.data.verification.ClientAutoVerificationEngine
import com.example.util.PlatformBankAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SoluhogarRepository(
        AppDatabase.getDatabase(application).appDao(),
        AppDatabase.getDatabase(application),
        application
    )
    private val cloudSyncRepository = CloudSyncRepository(application)

    // ── Gestión de Sesión de Usuario (Auth) ───

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    
    // ── Datos de la Cuenta Bancaria de la Plataforma ───

    private val _platformBankAccount = MutableStateFlow<PlatformBankAccount?>(null)

    // ── Datos fiscales seleccionados para la liberación del pago ───

    private val _selectedFiscalTaxType = MutableStateFlow<String?>(null)
    private val _selectedFiscalTaxRate = MutableStateFlow<Double?>(null)

    // Variable que almacena el presupuesto que el cliente está revisando para firmar digitalmente
    private val _signatureTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val signatureTargetQuote: StateFlow<QuoteEntity?> = _signatureTargetQuote.asStateFlow()

    // ── Dialog Control: Pro KYC ───
    private val _showProKycDialog = MutableStateFlow(false)
    /**
     * This flag controls whether the Pro KYC dialog is visible, and only the open and close
     * methods below change it.
     */
    val showProKycDialog: StateFlow<Boolean> = _showProKycDialog.asStateFlow()

}
