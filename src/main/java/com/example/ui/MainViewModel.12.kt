// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ClientFavoriteEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.UserLocation
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.example.data.model.SubscriptionTier
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Backed by AndroidViewModel, so the Application is available for SharedPreferences and for
 * opening the database in init.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null while no account is loaded. The favorite toggle and the overdue simulation fall back to
     * fixed values in that case.
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Starts as true, and the demo loader writes it back to true together with the stored
     * preference.
     */
    private val _isDemoModeEnabled = MutableStateFlow(true)
    /**
     * A private SharedPreferences file that the demo loader writes "demo_mode_enabled" into.
     */
    private val authPrefs = application.getSharedPreferences("auth_prefs", android.content.Context.MODE_PRIVATE)

    /**
     * Declared without an initializer, so init must assign it before anything that uses the
     * repository runs.
     */
    private val repository: SoluhogarRepository

    // Cliente State
    private val _userLocation = MutableStateFlow(
        UserLocation(
            latitude = 19.4326,
            longitude = -99.1332,
            neighborhoodName = "ubicación de churubusco"
        )
    )
    /**
     * Minimum radius for the request radar; the demo loader raises it back to 10.0 whenever it is
     * lower.
     */
    val radarRadiusKm = MutableStateFlow(10.0) // Radio de búsqueda por defecto de 10 kilómetros
    val radarCategoryFilter = MutableStateFlow<ServiceCategory?>(null) // null = todos visibles
    /**
     * When true, only requests marked as emergencies pass the request radar filter.
     */
    val radarEmergencyOnly = MutableStateFlow(false)
    /**
     * Cleared to null by the demo loader so that no postal code hides the example data.
     */
    val radarPostalCodeFilter = MutableStateFlow<String?>(null) // null = todos los códigos postales

    /**
     * Starts with a ready message; the demo loader replaces it with a text that names the active
     * zone.
     */
    private val _gpsStatusMessage = MutableStateFlow("Radar de servicios activo y listo.")
    /**
     * Reset to null by the demo loader so that no stale selection stays on the map.
     */
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null) // Profesional seleccionado en el mapa

    // Filtros Catálogo Profesionales
    private val searchQuery = MutableStateFlow("")
    /**
     * Null means no category restriction in the catalogue.
     */
    private val selectedCategoryFilter = MutableStateFlow<ServiceCategory?>(null)
    private val onlyPremiumFilter = MutableStateFlow(false)
    private val onlyFavoritesFilter = MutableStateFlow(false)
    /**
     * Kilometres; read together with the current location when the catalogue is filtered.
     */
    private val maxDistanceFilter = MutableStateFlow(15.0) // 15km radio
    private val proSortMode = MutableStateFlow(ProSortMode.BEST_RANKING)

    // Clientes: Favoritos locales
    val favorites: StateFlow<List<ClientFavoriteEntity>>
    /**
     * Fed into the catalogue combine, so changing favorites re-filters the list when only
     * favorites are shown.
     */
    val favoriteProIds: StateFlow<Set<String>>

    /**
     * Source list for the catalogue combine and for the demo check against DEMO_PRO_IDS.
     */
    val allProfessionals: StateFlow<List<ProfessionalEntity>>
    val filteredProfessionals: StateFlow<List<ProfessionalEntity>>
    val allRadarProPostalCodes: StateFlow<List<String>>
    val prosInRadar: StateFlow<List<ProfessionalEntity>>
    val nearestActive24hPros: StateFlow<List<ProfessionalEntity>>
    val groupedProsInRadar: StateFlow<List<PostalCodeClusterGroup<ProfessionalEntity>>>

    // Profesionales: Solicitudes de presupuesto
    val allRequests: StateFlow<List<ServiceRequestEntity>>
    /**
     * Each request is paired with a Double that the radar filter checks against radarRadiusKm.
     */
    val requestsWithDistance: StateFlow<List<Pair<ServiceRequestEntity, Double>>>
    val allRequestPostalCodes: StateFlow<List<String>>
    /**
     * Derived in init from requestsWithDistance and the four radar filters.
     */
    val filteredRequestsWithDistance: StateFlow<List<Pair<ServiceRequestEntity, Double>>>
    val groupedRequestsByPostalCode: StateFlow<List<PostalCodeClusterGroup<Pair<ServiceRequestEntity, Double>>>>

    // Presupuestos Enviados
    val allQuotes: StateFlow<List<QuoteEntity>>

    // Panel Pro
    val proSettings: StateFlow<ProSettingsEntity?>
    /**
     * Availability state of the professional for the panel.
     */
    val proAvailabilityStatus: StateFlow<ProAvailabilityStatus>
    /**
     * Indicates whether the panel is locked by the subscription state.
     */
    val isProSubscriptionLocked: StateFlow<Boolean>

    // Presupuestos Predeterminados Editables (Quick Templates)
    private val _quoteTemplates = MutableStateFlow(
        listOf(
            QuoteTemplate(
                id = "temp_1",
                category = ServiceCategory.PLOMERIA,
                title = "Reparación de Fuga de Agua",
                baseAmount = 1500.0,
                description = "Diagnóstico, soldadura rápida y cambio de empaques/uniones legítimos. Garantía de 3 meses.",
                isUrgency = false,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_2",
                category = ServiceCategory.ELECTRICIDAD,
                title = "Reparación de Interruptor / Foco",
                baseAmount = 800.0,
                description = "Reemplazo de espiga de contacto o fluxómetro quemado por dispositivos de alta calidad.",
                isUrgency = false,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_3",
                category = ServiceCategory.AIRE_ACONDICIONADO,
                title = "Mantenimiento Preventivo Split",
                baseAmount = 1200.0,
                description = "Desconexión, lavado profundo de serpentínes al vapón, limpieza de bomba de drenado y sanitizado de unidad interior y exterior.",
                isUrgency = false,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_4",
                category = ServiceCategory.CERRAJERIA,
                title = "Elaboración de Llave por Copia",
                baseAmount = 500.0,
                description = "Corte de llave nueva a partir de cerradura original, verificación dactilar y garantía inmediata.",
                isUrgency = false,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_5",
                category = ServiceCategory.REFRIGERACION,
                title = "Recarga de Gas a Refrigerador",
                baseAmount = 1000.0,
                description = "Revisión de fugas mediante nitritógeno (fuga cero garantizada), recarga de refrigerante (Incluído gas R600a o R134a) y ajuste de temperatura.",
                isUrgency = false,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_6",
                category = ServiceCategory.PLOMERIA,
                title = "🚨 URGENCIA: Fuga de Gas / Agua (24/7)",
                baseAmount = 2500.0,
                description = "Vaciado y corte total de pipa, apertura precisa, detección termográfica de cortinas y calefactores de pared (Calefones). ¡Mano de obra comprobable!",
                isUrgency = true,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_7",
                category = ServiceCategory.ELECTRICIDAD,
                title = "🚨 URGENCIA: Falla de Alta Tensión o Corto",
                baseAmount = 1800.0,
                description = "Corte total eléctrico técnico, inspección de dímenos, cableado de alta carga y verificación y sellado por certificado de ingeniería avalado.",
                isUrgency = true,
                isDefault = true
            ),
            QuoteTemplate(
                id = "temp_8",
                category = ServiceCategory.CLIMATIZACION,
                title = "🚨 URGENCIA: Falla en Mini Split Térmico",
                baseAmount = 1500.0,
                description = "Medición de parámetros de presión, control de compresor inverter bloqueado o dráistico de líneas refrigerantes.",
                isUrgency = true,
                isDefault = true
            )
        )
    )

    /**
     * Runs after the property initializers above, so the filter flows and template list already
     * exist when the combines are built.
     */
    init {
        // getDatabase receives the Application, so the database handle is not tied to any
        // Activity.
        val db = SoluhogarDatabase.getDatabase(application)
        // The only place where repository is assigned; every method above depends on it.
        repository = SoluhogarRepository(db.soluhogarDao())

        // Localizar el cliente general
        currentLocation = repository.currentLocation
        // Exposes the private status flow read-only under the public property.
        gpsStatusMessage = _gpsStatusMessage

        // Inicializar Flujos de Profesionales
        filteredProfessionals = combine(
            allProfessionals,
            searchQuery,
            selectedCategoryFilter,
            onlyPremiumFilter,
            onlyFavoritesFilter,
            favoriteProIds,
            maxDistanceFilter
        ) { values ->
            @Suppress("UNCHECKED_CAST")
            val pros = values[0] as List<ProfessionalEntity>
            // Positions must match the argument order of combine, with 0 for pros up to 6 for the
            // distance. Reordering the sources without changing these indices breaks the casts.
            val query = values[1] as String
            val category = values[2] as ServiceCategory?
            val premium = values[3] as Boolean
            val onlyFavorites = values[4] as Boolean
            // Index 5 is favoriteProIds, the set that the only-favorites option checks against.
            val favoriteIds = values[5] as Set<String>
            val maxDistance = values[6] as Double
            // currentLocation is captured from the enclosing scope and is not one of the combined
            // sources, so a change of location alone does not re-run this block.
            applyProFilters(pros, query, category, premium, onlyFavorites, favoriteIds, maxDistance, currentLocation)
        }

        // Recomputed whenever the request list or any of the four radar filters emits.
        filteredRequestsWithDistance = combine(
            requestsWithDistance,
            radarCategoryFilter,
            radarEmergencyOnly,
            radarPostalCodeFilter,
            radarRadiusKm
        ) { values ->
            @Suppress("UNCHECKED_CAST")
            val requests = values[0] as List<Pair<ServiceRequestEntity, Double>>
            // The same positional rule applies here: indices 0 to 4 follow the argument order of
            // the five sources.
            val category = values[1] as ServiceCategory?
            val emergencyOnly = values[2] as Boolean
            // Null means no postal code restriction, the same default the demo loader restores.
            val postalCode = values[3] as String?
            val radarRadius = values[4] as Double
            // applyRequestFilters receives the radius last, after category, emergency flag and
            // postal code.
            applyRequestFilters(requests, category, emergencyOnly, postalCode, radarRadius)
        }
    }

}

/**
 * Modos de ordenación del catálogo de profesionales.
 */
enum class ProSortMode { BEST_RANKING, NEAREST, TOP_RATED, LOWEST_AMOUNT }
