package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.model.DirectConversationInfo
import com.example.data.model.QuoteTemplate
import com.example.data.repository.SoluhogarRepository
import com.example.util.AppShareManager
import com.example.util.AppUpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository
    private val authPrefs: SharedPreferences
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _showAccountAuthDialog = MutableStateFlow(false)
    private val _isDemoModeEnabled = MutableStateFlow(false)
    private val _rememberEmailEnabled = MutableStateFlow(false)
    val rememberEmailEnabled: StateFlow<Boolean> = _rememberEmailEnabled
    private val _rememberedEmail = MutableStateFlow("")
    val rememberedEmail: StateFlow<String> = _rememberedEmail
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null)
    private val _selectedMapRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    private val _activeConversation = MutableStateFlow<DirectConversationInfo?>(null)
    private val _quoteTemplates = MutableStateFlow<List<QuoteTemplate>>(emptyList())

    fun publishAppReleaseToCloud(versionCode: Long, versionName: String, downloadUrl: String, releaseNotes: String, sha256: String = "", mandatory: Boolean = false, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede publicar versiones en la nube.")
            return
        }
        val trimmedUrl = AppShareManager.normalizeAndValidateUrl(downloadUrl)
        if (trimmedUrl == null) {
            onResult(false, "Introduce una URL HTTPS válida del APK o portal de descarga.")
            return
        }
        if (versionCode < 1L || versionName.isBlank()) {
            onResult(false, "Indica un código de versión (>=1) y un nombre de versión válido.")
            return
        }
        viewModelScope.launch {
            val result = AppUpdateManager.publishFirestoreLatestRelease(
                getApplication(),
                versionCode,
                versionName,
                trimmedUrl,
                releaseNotes,
                sha256,
                mandatory
            )
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                onResult(false, error?.localizedMessage ?: "No se pudo publicar en la nube. Verifica tu sesión Google del Director y la conexión.")
                return@launch
            }
            val loggedAdminEmail = _currentAccount.value?.email ?: "director@soluciones.example"
            repository.logSecurityEvent(
                type = "APP_RELEASE_PUBLISHED_CLOUD",
                email = loggedAdminEmail,
                ipAddress = "127.0.0.1",
                details = "Publicada versión v$versionName (build $versionCode) en Firestore."
            )
            onResult(true, "✅ Versión v$versionName publicada en Firebase. Todos los dispositivos detectarán la actualización automáticamente.")
        }
    }

    fun setDemoModeEnabled(enabled: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val loggedAccount = _currentAccount.value
            if (loggedAccount != null && !isDirectorAdminSession(loggedAccount)) {
                onResult(false, "Solo el Administrador puede activar o vaciar los ejemplos piloto.")
                return@launch
            }
            authPrefs.edit().putBoolean("demo_mode_enabled", enabled).apply()
            _isDemoModeEnabled.value = enabled
            if (enabled) {
                repository.activateDemoExamples()
                searchQuery.value = ""
                selectedCategoryFilter.value = null
                onlyPremiumFilter.value = false
                onlyFavoritesFilter.value = false
                radarCategoryFilter.value = null
                radarEmergencyOnly.value = false
                radarPostalCodeFilter.value = null
                b2bPostalCodeFilter.value = null
                if (maxDistanceFilter.value < 15.0) maxDistanceFilter.value = 15.0
                if (radarRadiusKm.value < 10.0) radarRadiusKm.value = 10.0
                if (proCoverageRadiusKm.value < 15.0) proCoverageRadiusKm.value = 15.0

                val existingTemplateIds = _quoteTemplates.value.map { it.id }.toSet()
                val missingPilotTemplates = pilotQuoteTemplates().filterNot { it.id in existingTemplateIds }
                if (missingPilotTemplates.isNotEmpty()) {
                    _quoteTemplates.value = _quoteTemplates.value + missingPilotTemplates
                }

                val loggedAdminEmail = loggedAccount?.email ?: "director@soluciones.example"
                repository.logSecurityEvent(
                    type = "ADMIN_DEMO_EXAMPLES_ENABLED",
                    email = loggedAdminEmail,
                    ipAddress = "127.0.0.1",
                    details = "Administrador activó la carga completa de ejemplos piloto en la aplicación."
                )
                onResult(true, "Ejemplos piloto activados: profesionales, solicitudes, pagos en garantía, plantillas, chats y reseñas cargados.")
            } else {
                repository.clearDemoExamples()
                // Drop only the built-in pilot templates; custom ones stay.
                _quoteTemplates.value = _quoteTemplates.value.filter { it.isCustom || !it.id.startsWith("pilot_tpl_") }

                val currentSelectedPro = _selectedPro.value
                if (currentSelectedPro != null && currentSelectedPro.id in SoluhogarDatabase.DEMO_PRO_IDS) {
                    _selectedPro.value = null
                }
                val currentMapPro = _selectedMapPro.value
                if (currentMapPro != null && currentMapPro.id in SoluhogarDatabase.DEMO_PRO_IDS) {
                    _selectedMapPro.value = null
                }
                val currentMapRequest = _selectedMapRequest.value
                if (currentMapRequest != null && currentMapRequest.id in SoluhogarDatabase.DEMO_REQUEST_IDS) {
                    _selectedMapRequest.value = null
                }
                val currentConversation = _activeConversation.value
                if (currentConversation != null && (currentConversation.conversationId in SoluhogarDatabase.DEMO_CONVERSATION_IDS || currentConversation.proId in SoluhogarDatabase.DEMO_PRO_IDS)) {
                    _activeConversation.value = null
                }

                val loggedAdminEmail = loggedAccount?.email ?: "director@soluciones.example"
                repository.logSecurityEvent(
                    type = "ADMIN_DEMO_EXAMPLES_CLEARED",
                    email = loggedAdminEmail,
                    ipAddress = "127.0.0.1",
                    details = "Administrador vació los ejemplos y cuentas piloto manteniendo todos los registros reales y la cuenta de Administrador."
                )
                onResult(true, "Ejemplos piloto desactivados: tus datos reales y cuentas registradas se mantienen intactos.")
            }
        }
    }

    fun setRememberEmail(enabled: Boolean, email: String) {
        _rememberEmailEnabled.value = enabled
        if (enabled) {
            val validEmail = email.trim()
            _rememberedEmail.value = validEmail
            authPrefs.edit().putBoolean("remember_email_enabled", true).putString("remembered_email", validEmail).apply()
        } else {
            _rememberedEmail.value = ""
            authPrefs.edit().putBoolean("remember_email_enabled", false).putString("remembered_email", "").apply()
        }
    }

    fun openAccountAuthDialog() {
        _showAccountAuthDialog.value = true
    }

    fun closeAccountAuthDialog() {
        _showAccountAuthDialog.value = false
    }
}
