// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.InvoiceEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.DiagnosticResult
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.FiscalTaxRegime
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel, so state flows survive configuration changes and coroutines run in
 * viewModelScope.
 */
class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    // --- SESSION & ACCOUNT STATE ---
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // --- GEOLOCATION STATE ---
    private val _userLocation = MutableStateFlow(UserLocation())

    /**
     * Starts as null and is read only through .value, so every reader must handle a null settings
     * object.
     */
    private val proSettings: StateFlow<ProSettingsEntity?> = flowOf<ProSettingsEntity?>(null).stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Lazily, null)

    // --- USP MULTIMEDIA & COMPLETION REPORT REEL ---
    private val _showCreateRequestSheet = MutableStateFlow(false)
    val showCreateRequestSheet: StateFlow<Boolean> = _showCreateRequestSheet

    /**
     * These are plain fields, not flows, so changing them does not notify collectors.
     */
    var requestTitle = ""
    var requestCategory = ServiceCategory.ELECTRICITY
    var requestDescription = ""
    var requestUrgency = UrgencyLevel.MEDIUM
    var requestAddress = ""
    var requestPostalCode = ""
    var requestBudget = ""
    var requestClientName = "Cliente App"

    // REQUEST MEDIA: photos/media attached by the client at creation time (USP multimedia)
    private val _requestMediaUris = MutableStateFlow<List<String>>(emptyList())
    val requestMediaUris: StateFlow<List<String>> = _requestMediaUris
    // FULLSCREEN MEDIA PREVIEW
    private val _previewMediaUrl = MutableStateFlow<String?>(null)
    val previewMediaUrl: StateFlow<String?> = _previewMediaUrl

    private val _jobCompletionTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val jobCompletionTargetQuote: StateFlow<QuoteEntity?> = _jobCompletionTargetQuote
}
