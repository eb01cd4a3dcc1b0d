package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.background.SoluhogarBackgroundEngine
import com.example.data.local.UserAccountEntity
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.ui.theme.AppCornerStyle
import com.example.ui.theme.AppFontStyle
import com.example.ui.theme.AppThemePalette
import com.example.ui.theme.AppVisualDensity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var hasExplicitSessionAction = false
    private var hasManualLocationAnchor = false

    private val repository = SoluhogarRepository(application)

    // Estado de Rol y Pantalla
    private val _currentRole = MutableStateFlow(UserRole.B2C_CLIENT)
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _isRestoringSession = MutableStateFlow(false)

    // Apariencia (persistida en preferencias)
    private val _currentPalette = MutableStateFlow(AppPreferencesManager.getThemePalette(application))
    val currentPalette: StateFlow<AppThemePalette> = _currentPalette
    private val _isDarkMode = MutableStateFlow<Boolean?>(AppPreferencesManager.getDarkMode(application))
    val isDarkMode: StateFlow<Boolean?> = _isDarkMode
    private val _currentFontStyle = MutableStateFlow(AppPreferencesManager.getFontStyle(application))
    val currentFontStyle: StateFlow<AppFontStyle> = _currentFontStyle
    private val _currentCornerStyle = MutableStateFlow(AppPreferencesManager.getCornerStyle(application))
    val currentCornerStyle: StateFlow<AppCornerStyle> = _currentCornerStyle
    private val _currentVisualDensity = MutableStateFlow(AppPreferencesManager.getVisualDensity(application))
    val currentVisualDensity: StateFlow<AppVisualDensity> = _currentVisualDensity
    private val _showThemeColorPicker = MutableStateFlow(false)
    val showThemeColorPicker: StateFlow<Boolean> = _showThemeColorPicker

    // Pestaña seleccionada en la vista de cliente
    private val _b2cTab = MutableStateFlow(0)
    val b2cTab: StateFlow<Int> = _b2cTab

    fun upgradeAccountToPremium(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val current = _currentAccount.value
            val updated = repository.upgradeProfessionalToPremium(current?.id)
            if (updated != null) {
                _currentAccount.value = updated
            } else if (current != null) {
                _currentAccount.value = current.copy(
                    verificationStatus = "VERIFIED_PREMIUM"
                )
            }
            repository.updateProSubscription(SubscriptionTier.UNIFIED)
            launch {
                try {
                    if (updated != null) {
                        _currentAccount.value = updated
                    } else if (current != null) {
                        repository.upsertAccount(
                            current.copy(verificationStatus = "VERIFIED_PREMIUM")
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Error al sincronizar cuenta", e)
                    if (current != null) {
                        _currentAccount.value = current.copy(
                            verificationStatus = "VERIFIED_PREMIUM"
                        )
                    }
                }
            }

            onResult(true, "¡Tu cuenta Profesional Verificado (10 €/mes • 0% comisiones) tiene todas las funciones activas!")
        }
    }

    fun activateWelcomeTrial(tier: SubscriptionTier = SubscriptionTier.PREMIUM, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val current = _currentAccount.value
            val targetVerification = if (tier == SubscriptionTier.PREMIUM) "VERIFIED_PREMIUM" else "VERIFIED"
            val updated = repository.activateWelcomeTrialForPro(
                tier,
                current?.id,
                "pro_1",
                1
            )
            if (updated != null) {
                _currentAccount.value = updated
            } else if (current != null) {
                _currentAccount.value = current.copy(
                    verificationStatus = targetVerification,
                    isPromoOneMonthFree = true,
                    promoPlanTier = tier.name,
                    promoTrialEndDate = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)
                )
            }
            launch {
                try {
                    syncSessionFingerprintFromDisk(getApplication(), validateWithServer = false, onResult = null)
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Error al refrescar sesión tras prueba", e)
                }
            }
            onResult(true, "🎉 ¡Plan de Ingreso Activado! Tienes 1 mes (30 días) libre de cuota (0€/mes) y 0% de comisiones en el ${tier.title} para probar todas las funciones de EJEMPLOCASA.")
        }
    }

    fun applyWelcomeTrialToAllPros(tier: SubscriptionTier = SubscriptionTier.PREMIUM, onResult: (Int, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val count = repository.applyWelcomeTrialToAllPros(tier, 1)
            val current = _currentAccount.value
            if (current != null && current.role == "PRO") {
                _currentAccount.value = current.copy(
                    verificationStatus = if (tier == SubscriptionTier.PREMIUM) "VERIFIED_PREMIUM" else "VERIFIED",
                    isPromoOneMonthFree = true,
                    promoPlanTier = tier.name,
                    promoTrialEndDate = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)
                )
            }
            launch {
                try {
                    refreshRegisteredAccounts(getApplication())
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Error al refrescar cuentas tras prueba", e)
                }
            }
            onResult(count, "✅ Se ha activado la promoción de 1 mes gratis (0€ cuota • 0% comisión) para $count cuenta(s) de profesionales.")
        }
    }

    fun logout() {
        hasExplicitSessionAction = true
        hasManualLocationAnchor = false
        _isRestoringSession.value = false   // 🛡️ Cancelar cualquier restauración de sesión en curso
        val app = getApplication<Application>()
        _currentAccount.value = null
        if (_currentRole.value == UserRole.EXECUTIVE_DASHBOARD) {
            _currentRole.value = UserRole.B2C_CLIENT
        }
        AppPreferencesManager.clearActiveSession(app)
        // Los fallos al detener los motores en segundo plano se ignoran
        runCatching {
            SoluhogarBackgroundEngine.stopAll(app)
        }
        closeAccountAuthDialog()
        viewModelScope.launch {
            _currentAccount.value = null
            AppPreferencesManager.clearActiveSession(app)
        }
    }

    /**
     * Solicita el envío de un código de recuperación por correo.
     */
    fun requestPasswordRecoveryEmail(
        email: String,
        onResult: (Boolean, String, RecoveryEmailDispatch) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val result = repository.requestPasswordReset(email)
                val delivery = if (result.devToken != null) {
                    RecoveryEmailDispatch.LOCAL_LOG
                } else {
                    RecoveryEmailDispatch.BACKEND
                }
                onResult(true, result.message, delivery)
            } catch (e: Exception) {
                val msg = e.message ?: "No se pudo enviar el correo de recuperación. Verifica tu conexión."
                onResult(false, msg, RecoveryEmailDispatch.NONE)
            }
        }
    }

    /**
     * Verifica el código recibido por correo y aplica la nueva contraseña.
     */
    fun verifyRecoveryCodeAndResetPassword(
        email: String,
        code: String,
        newPassword: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                repository.confirmPasswordReset(email, code, newPassword)
                onResult(true, "Contraseña de acceso restablecida. Ya puedes iniciar sesión.")
            } catch (e: Exception) {
                onResult(false, e.message ?: "Código inválido o expirado. Solicita uno nuevo.")
            }
        }
    }

    /** Restablecer contraseña (requiere código por correo). */
    fun resetPassword(email: String, newPassword: String, onResult: (Boolean, String) -> Unit) {
        onResult(false, "Usa el flujo de verificación de correo para restablecer contraseñas.")
    }

    /** Alias de [requestPasswordRecoveryEmail] que descarta el tipo de envío. */
    fun sendPasswordRecoveryEmail(email: String, onResult: (Boolean, String) -> Unit) {
        requestPasswordRecoveryEmail(email) { ok, msg, _ -> onResult(ok, msg) }
    }

    fun setThemePalette(palette: AppThemePalette) {
        _currentPalette.value = palette
        AppPreferencesManager.saveThemePalette(getApplication(), palette)
    }

    fun setDarkMode(dark: Boolean?) {
        _isDarkMode.value = dark
        AppPreferencesManager.saveDarkMode(getApplication(), dark)
    }

    fun setFontStyle(style: AppFontStyle) {
        _currentFontStyle.value = style
        AppPreferencesManager.saveFontStyle(getApplication(), style)
    }

    fun setCornerStyle(style: AppCornerStyle) {
        _currentCornerStyle.value = style
        AppPreferencesManager.saveCornerStyle(getApplication(), style)
    }

    fun setVisualDensity(density: AppVisualDensity) {
        _currentVisualDensity.value = density
        AppPreferencesManager.saveVisualDensity(getApplication(), density)
    }

    fun toggleDarkMode() {
        val nextMode = !(_isDarkMode.value ?: false)
        _isDarkMode.value = nextMode
        AppPreferencesManager.saveDarkMode(getApplication(), nextMode)
    }

    fun openThemeColorPicker() {
        _showThemeColorPicker.value = true
    }

    fun closeThemeColorPicker() {
        _showThemeColorPicker.value = false
    }

    fun setB2cTab(tab: Int) {
        _b2cTab.value = tab
    }

}
