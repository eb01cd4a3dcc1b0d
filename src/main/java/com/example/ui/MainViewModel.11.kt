/*
 * Holds the map and radar state as StateFlows and decides where the map is centred. The centre
 * comes from one of three sources: a live GPS fix fetched through LocationHelper, a validated
 * Spanish postal code, or a manual neighbourhood anchor or proximity preset. Choosing a manual
 * source sets a private flag, and that flag stops later automatic postal-code centring from
 * overwriting the user's choice. Every manual recentre clears both the C2B and B2B postal-code
 * filters, so results follow the new centre. A postal-code change can also be written back to the
 * logged-in account through the repository.
 */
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

    fun setB2bTab(tab: Int) {
        _b2bTab.value = tab
    }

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

    fun setRadarPostalCodeFilter(postalCode: String?) {
        // The code is normalised first, and a blank result is stored as null, so an empty entry
        // switches the C2B filter off rather than filtering on an empty code.
        radarPostalCodeFilter.value = postalCode?.let { LocationHelper.normalizePostalCode(it) }?.takeIf { it.isNotBlank() }
    }

    //  Fija el filtro de CP B2B. Independiente del C2B 
    fun setB2bPostalCodeFilter(postalCode: String?) {
        b2bPostalCodeFilter.value = postalCode?.let { LocationHelper.normalizePostalCode(it) }?.takeIf { it.isNotBlank() }
    }

    /**
     * Fallback centring only: it does nothing while a GPS fix is live or a manual anchor exists. A
     * code that cannot be resolved is silently ignored, with no status message.
     */
    internal fun centerHyperlocalOnPostalCodeIfInactive(rawPostalCode: String) {
        if (_userLocation.value.isGpsLive || hasManualLocationAnchor) return

        val geo = LocationHelper.resolveCoordinatesFromPostalCode(rawPostalCode) ?: return
        _userLocation.value = UserLocation(
            latitude = geo.latitude,
            longitude = geo.longitude,
            accuracyMeters = 25f,
            zoneName = geo.zoneName,
            isGpsLive = false,
            lastUpdateTimestamp = System.currentTimeMillis(),
            postalCode = geo.postalCode
        )
    }

    fun applyUserPostalCodeForHyperlocal(
        rawPostalCode: String,
        persistToAccount: Boolean = false,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        val cp = LocationHelper.normalizePostalCode(rawPostalCode)
        // The Pair's first value is the verdict and its second is the error text. Both checks must
        // pass: a code can be well-formed and still have no known coordinates, and in that case
        // geo is null.
        val validation = ClientAutoVerificationEngine.validatePostalCode(cp)
        val geo = LocationHelper.resolveCoordinatesFromPostalCode(cp)

        if (!validation.first || geo == null) {
            // An empty validator message (for example, when only geo lookup failed) falls back to
            // the generic range hint.
            val msg = validation.second.ifBlank {
                "Introduce un código postal español válido de 5 dígitos (01000-52999)."
            }
            _gpsStatusMessage.value = msg
            onResult?.invoke(false, msg)
            return
        }

        // The flag is set before the location changes, so any later automatic postal-code centring
        // cannot undo this choice.
        hasManualLocationAnchor = true
        _userLocation.value = UserLocation(
            latitude = geo.latitude,
            longitude = geo.longitude,
            accuracyMeters = 25f,
            zoneName = geo.zoneName,
            isGpsLive = false,
            lastUpdateTimestamp = System.currentTimeMillis(),
            postalCode = geo.postalCode
        )
        radarPostalCodeFilter.value = null
        b2bPostalCodeFilter.value = null
        _gpsStatusMessage.value = "Radar centrado en CP ${geo.postalCode} (${geo.zoneName})."

        // Persistence runs in a coroutine, so onResult below reports success before the account is
        // written. With no account logged in, nothing is saved, but the result is still success.
        if (persistToAccount) {
            viewModelScope.launch {
                _currentAccount.value?.let { account ->
                    val updated = account.copy(postalCode = geo.postalCode)
                    repository.updateAccount(updated)
                    // The in-memory account is replaced only after the repository write returns,
                    // so observers never see a code that failed to save.
                    _currentAccount.value = updated
                    launch { propagateAccount(updated) }
                }
            }
        }

        onResult?.invoke(true, "Geolocalizador centrado en CP ${geo.postalCode} (${geo.zoneName}).")
    }

    // Selected map items
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null)
    val selectedMapPro = _selectedMapPro.asStateFlow()

    private val _selectedMapRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val selectedMapRequest = _selectedMapRequest.asStateFlow()

    fun selectMapPro(pro: ProfessionalEntity?) {
        _selectedMapPro.value = pro
    }

    fun selectMapRequest(req: ServiceRequestEntity?) {
        _selectedMapRequest.value = req
    }

    // Professional coverage radius (KM)
    val proCoverageRadiusKm = MutableStateFlow(12.0)

    /**
     * Trusts the caller's result, unlike syncDeviceLocationState, which queries the system itself.
     */
    fun setGpsPermissionState(granted: Boolean) {
        _isGpsPermissionGranted.value = granted
    }

    fun syncDeviceLocationState(context: Context) {
        val hasFine = LocationHelper.hasLocationPermission(context)
        _isGpsPermissionGranted.value = hasFine
        _isDeviceLocationEnabled.value = LocationHelper.isLocationEnabled(context)
    }

    fun refreshGpsLocation(context: Context) {
        // Ignores a refresh while a previous fetch is still in flight.
        if (_isLocating.value) return

        val hasPermission = LocationHelper.hasLocationPermission(context)
        _isGpsPermissionGranted.value = hasPermission
        val locationEnabled = LocationHelper.isLocationEnabled(context)
        _isDeviceLocationEnabled.value = locationEnabled

        // Without permission, no coroutine starts; the status message tells the user to grant
        // access.
        if (!hasPermission) {
            _gpsStatusMessage.value = "Concede permiso de ubicación para centrar el GPS."
            return
        }

        viewModelScope.launch {
            _isLocating.value = true
            _gpsStatusMessage.value = null
            try {
                // withTimeoutOrNull gives null if the fetch takes longer than 8 seconds, and a
                // null fix also lands in the else branch below.
                val freshLocation = withTimeoutOrNull(8_000) {
                    LocationHelper.fetchLocation(context)
                }
                if (freshLocation != null) {
                    val accountPostalCode = LocationHelper.normalizePostalCode(_currentAccount.value?.postalCode.orEmpty())
                    // When the GPS fix has no postal code, the account's normalised code fills it
                    // in, so activeUserPostalCode still emits. For example, a fix with a blank
                    // code and an account code that normalises to a non-blank value ends up with
                    // that value.
                    val enriched = if (freshLocation.postalCode.isBlank() && accountPostalCode.isNotBlank()) {
                        freshLocation.copy(postalCode = accountPostalCode)
                    } else {
                        freshLocation
                    }
                    _userLocation.value = enriched
                    _isGpsPermissionGranted.value = true
                    _gpsStatusMessage.value = null
                } else {
                    // Uses the enabled state read before launching, to tell "location switched
                    // off" apart from "no signal".
                    _gpsStatusMessage.value = if (!locationEnabled) {
                        "La ubicación del teléfono está desactivada en Ajustes."
                    } else {
                        "No se pudo obtener señal GPS en este momento. Reintenta en exteriores."
                    }
                }
            } finally {
                // In finally so the spinner flag resets on timeout, on exception and on
                // cancellation alike.
                _isLocating.value = false
            }
        }
    }

    /**
     * Stores the given anchor as is, with no validation. It clears the filters and any old status
     * text.
     */
    fun setAnchorNeighborhood(anchor: UserLocation) {
        hasManualLocationAnchor = true
        _userLocation.value = anchor
        radarPostalCodeFilter.value = null
        b2bPostalCodeFilter.value  = null
        _gpsStatusMessage.value    = null
    }

    /**
     * Loads a demo location for one side of the app. The radius is clamped per side: B2B coverage
     * is kept to 5–35 km, so a 3 km preset becomes 5. Radar is kept to 1–15 km, so a 20 km preset
     * becomes 15. Only the selection on the affected map is cleared.
     */
    fun applyProximityPresetExample(preset: LocationHelper.ProximityPresetExample, forB2B: Boolean = false) {
        hasManualLocationAnchor = true
        _userLocation.value = UserLocation(
            latitude = preset.latitude,
            longitude = preset.longitude,
            accuracyMeters = 18f,
            zoneName = preset.zoneName,
            isGpsLive = false,
            lastUpdateTimestamp = System.currentTimeMillis(),
            postalCode = preset.postalCode
        )
        radarPostalCodeFilter.value = null
        b2bPostalCodeFilter.value = null

        if (forB2B) {
            proCoverageRadiusKm.value = preset.radiusKm.coerceIn(5.0, 35.0)
            _selectedMapRequest.value = null
        } else {
            radarRadiusKm.value = preset.radiusKm.coerceIn(1.0, 15.0)
            _selectedMapPro.value = null
        }
        // Shows the preset's unclamped radius truncated by toInt, so a 2.5 km preset reads "2 km"
        // even though the radar uses 2.5.
        _gpsStatusMessage.value = "Ejemplo de proximidad cargado: ${preset.zoneName} (CP ${preset.postalCode} • ${preset.radiusKm.toInt()} km)."
    }

}
