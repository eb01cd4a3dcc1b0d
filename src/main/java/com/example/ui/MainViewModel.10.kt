// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

/**
 * Keeps screen and appearance state in private MutableStateFlow fields, each exposed read-only as
 * a StateFlow so the UI can collect values but not set them. Appearance flows take their first
 * value from AppPreferencesManager when the view model is built, so a new instance starts from the
 * stored settings.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Volatile makes a write from one thread visible to reads on others, but a check followed by a
     * set is still not atomic.
     */
    @Volatile
    private var hasExplicitSessionAction = false
    private var hasManualLocationAnchor = false

    /**
     * Built from the Application, so it lives as long as this view model and holds no Activity.
     */
    private val repository = SoluhogarRepository(application)

    // Estado de Rol y Pantalla
    private val _currentRole = MutableStateFlow(UserRole.B2C_CLIENT)
    /**
     * Starts null until an account is assigned.
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _isRestoringSession = MutableStateFlow(false)

    // Apariencia (persistida en preferencias)
    private val _currentPalette = MutableStateFlow(AppPreferencesManager.getThemePalette(application))
    val currentPalette: StateFlow<AppThemePalette> = _currentPalette
    /**
     * Nullable, so null is a third state apart from true and false, passed on as read from
     * preferences.
     */
    private val _isDarkMode = MutableStateFlow<Boolean?>(AppPreferencesManager.getDarkMode(application))
    val isDarkMode: StateFlow<Boolean?> = _isDarkMode
    private val _currentFontStyle = MutableStateFlow(AppPreferencesManager.getFontStyle(application))
    val currentFontStyle: StateFlow<AppFontStyle> = _currentFontStyle
    private val _currentCornerStyle = MutableStateFlow(AppPreferencesManager.getCornerStyle(application))
    val currentCornerStyle: StateFlow<AppCornerStyle> = _currentCornerStyle
    private val _currentVisualDensity = MutableStateFlow(AppPreferencesManager.getVisualDensity(application))
    val currentVisualDensity: StateFlow<AppVisualDensity> = _currentVisualDensity
    /**
     * Not read from preferences, so the picker is hidden each time the view model is created.
     */
    private val _showThemeColorPicker = MutableStateFlow(false)
    val showThemeColorPicker: StateFlow<Boolean> = _showThemeColorPicker

    // Pestaña seleccionada en la vista de cliente
    private val _b2cTab = MutableStateFlow(0)
    /**
     * Tab index, starting at 0 on each new instance.
     */
    val b2cTab: StateFlow<Int> = _b2cTab

}
