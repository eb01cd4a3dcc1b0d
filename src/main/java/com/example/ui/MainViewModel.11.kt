// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ServiceCategory
import com.example.data.repository.SoluhogarRepository
import com.example.data.verification.ClientAutoVerificationEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = SoluhogarRepository(application)

    // Current authenticated session persisted state (null if not logged in)
    internal val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Set to true by the manual centring methods, and never cleared by them. While it is true,
     * centerHyperlocalOnPostalCodeIfInactive leaves the location alone. A live GPS refresh
     * replaces the location but does not touch this flag.
     */
    private var hasManualLocationAnchor = false

    // Tab state for the B2B dashboard
    private val _b2bTab = MutableStateFlow(0)
    val b2bTab = _b2bTab.asStateFlow()

    // User's live GPS tracking state
    private val _userLocation = MutableStateFlow(
        UserLocation(
            latitude = LocationHelper.DEFAULT_LATITUDE,
            longitude = LocationHelper.DEFAULT_LONGITUDE,
            accuracyMeters = 12.0f,
            zoneName = "Madrid Controlado"
        )
    )
    val userLocation = _userLocation.asStateFlow()

    /**
     * A blank postal code maps to null, so null means no code is known. WhileSubscribed(5000)
     * keeps the upstream mapping alive for five seconds after the last collector leaves. The value
     * is null until the flow is first collected.
     */
    val activeUserPostalCode: StateFlow<String?> = _userLocation
        .map { location -> location.postalCode.ifBlank { null } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _isGpsPermissionGranted = MutableStateFlow(false)
    val isGpsPermissionGranted = _isGpsPermissionGranted.asStateFlow()

    private val _isDeviceLocationEnabled = MutableStateFlow(true)
    val isDeviceLocationEnabled = _isDeviceLocationEnabled.asStateFlow()

    private val _gpsStatusMessage = MutableStateFlow<String?>(null)
    val gpsStatusMessage = _gpsStatusMessage.asStateFlow()

    private val _isLocating = MutableStateFlow(false)
    val isLocating: StateFlow<Boolean> = _isLocating.asStateFlow()

    // Operative Radius for Radar Map (KM)
    val radarRadiusKm = MutableStateFlow(2.5)
    
    // Categoria para Filtro de Mercado (Freelance)
    val radarCategoryFilter = MutableStateFlow(ServiceCategory.ALL)

    // Filtro de urgencias 24/7 activo
    val radarEmergencyOnly = MutableStateFlow(false)
    
    // búsqueda por CP puntual reactiva e independiente del perfil usado en el lanzamiento del radar.
    val radarPostalCodeFilter = MutableStateFlow<String?>(null)

    // filtro de CP activo para el panel B2B (Profesional) ────────────────────
    // Independiente del filtro C2B. Se resetea al establecer el anchor base GPS.
    val b2bPostalCodeFilter = MutableStateFlow<String?>(null)

    // Selected map items
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null)
    val selectedMapPro = _selectedMapPro.asStateFlow()

    private val _selectedMapRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val selectedMapRequest = _selectedMapRequest.asStateFlow()

    // Professional coverage radius (KM)
    val proCoverageRadiusKm = MutableStateFlow(12.0)

}
