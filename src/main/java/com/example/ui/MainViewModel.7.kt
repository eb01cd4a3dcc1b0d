// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

/**
 * Keeps screen state in MutableStateFlow fields that live as long as this AndroidViewModel, so the
 * values outlast configuration changes. Most flows are private. Only the remembered-email pair is
 * exposed, each through a read-only StateFlow view of its private backing flow.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository
    private val authPrefs: SharedPreferences
    /**
     * Starts as null, and its type lets it go back to null whenever no account is held.
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _showAccountAuthDialog = MutableStateFlow(false)
    private val _isDemoModeEnabled = MutableStateFlow(false)
    private val _rememberEmailEnabled = MutableStateFlow(false)
    /**
     * Typed as StateFlow, so collectors can read the value but cannot assign it. Writes stay with
     * _rememberEmailEnabled.
     */
    val rememberEmailEnabled: StateFlow<Boolean> = _rememberEmailEnabled
    /**
     * Starts as an empty string rather than null, so readers always receive a String.
     */
    private val _rememberedEmail = MutableStateFlow("")
    val rememberedEmail: StateFlow<String> = _rememberedEmail
    /**
     * Map selections are kept in their own flows, apart from _selectedPro. Changing one does not
     * touch the others.
     */
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null)
    private val _selectedMapRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    private val _activeConversation = MutableStateFlow<DirectConversationInfo?>(null)
    /**
     * Starts as an empty list, so collectors never see null.
     */
    private val _quoteTemplates = MutableStateFlow<List<QuoteTemplate>>(emptyList())

}
