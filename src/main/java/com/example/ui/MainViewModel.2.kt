/*
 * Holds the app's screen state as read-only StateFlows backed by private MutableStateFlows. Most
 * flows start from SharedPreferences or preference managers, read once at construction. Others are
 * derived by combining repository flows from the local database with the user location, postal
 * code, filters and the demo-mode flag. Those derived lists are recomputed on Dispatchers.Default
 * and shared with WhileSubscribed(5000). The init block assigns flows in textual order, so each
 * flow exists before a later combine reads it. It then registers offline listeners, starts IO
 * coroutines that seed data and restore the stored session, and follows the remote broadcast and
 * maintenance-lock documents.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ForumPostEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ChatLanguage
import com.example.data.model.PreventiveMaintenanceCatalog
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole
import com.example.data.offline.OfflineSyncManager
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.preferences.AppPreferencesManager
import com.example.data.preferences.StoredUserSession
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.ExternalIntegrationsStatus
import com.example.data.remote.FirestorePlatformSync
import com.example.data.remote.FirestoreSocialSync
import com.example.data.remote.SoluBotAiService
import com.example.data.remote.SoluBotUiState
import com.example.data.repository.SoluhogarRepository
import com.example.ui.localization.AppLocalization
import com.example.util.AppShareConfig
import com.example.util.AppShareManager
import com.example.util.AppUpdateManager
import com.example.util.AutoUpdateSettings
import com.example.util.LegalCompanyConfig
import com.example.util.LegalConfigManager
import com.example.util.PlatformBankAccount
import com.example.util.PlatformBankAccountManager
import com.example.util.QrShareTarget
import com.example.util.RemoteAppReleaseInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every derived flow is tied to viewModelScope, so its upstream collection and the init coroutines
 * stop when the model is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A private preferences file read synchronously during construction: the demo flag, remembered
     * email, app language and the fiscal type and rates all come from its keys.
     */
    private val authPrefs: SharedPreferences = application.getSharedPreferences("soluhogar_auth_prefs", Context.MODE_PRIVATE)
    /**
     * Built over the DAO of the singleton database. Every list flow assigned in init
     * (professionals, requests, quotes, accounts, messages and so on) comes from this repository.
     */
    private val repository = SoluhogarRepository(SoluhogarDatabase.getInstance(application).soluhogarDao())
    private val cloudSyncRepository = CloudSyncRepository(application)
    private val firestoreSocialSync = FirestoreSocialSync(application)
    private val firestorePlatformSync = FirestorePlatformSync(application)
    private val soluBotAiService = SoluBotAiService()

    // ─── Códigos de Recuperación Activos ──────
    val activeRecoveryCodes = mutableMapOf<String, RecoveryEmailDispatch>()

    private var cloudSyncJobs: List<Job> = emptyList()

    // ─── Legal & Fiscal Configuration ───────────────────────────────
    private val _legalCompanyConfig = MutableStateFlow(LegalConfigManager.loadConfig(application))
    /**
     * Loaded once when the model is built. Later changes reach the UI only if something assigns
     * _legalCompanyConfig again.
     */
    val legalCompanyConfig: StateFlow<LegalCompanyConfig> = _legalCompanyConfig.asStateFlow()

    // ─── Dinamismo Panel Admin: Popups y Bloqueos Mantenimiento ────────────────────────
    private val _adminBroadcastMessage = MutableStateFlow(AppPreferencesManager.loadAdminBroadcast(application))
    /**
     * Null means no broadcast was saved. In that case the seeding coroutine in init installs a
     * default broadcast and persists it.
     */
    val adminBroadcastMessage: StateFlow<AdminBroadcastMessage?> = _adminBroadcastMessage.asStateFlow()

    /**
     * Id of the broadcast the user dismissed, persisted so that the dismissal survives restarts.
     * It is compared with the active broadcast id in activePopupBroadcast.
     */
    private val _dismissedBroadcastId = MutableStateFlow(AppPreferencesManager.loadDismissedBroadcastId(application))
    /**
     * The popup shows the active broadcast only while its id differs from the dismissed id. For
     * example, active "b1" with dismissed "b1" yields null, and a new broadcast "b2" yields b2
     * again. WhileSubscribed(5000) keeps the combine alive for 5 s after the last collector
     * leaves. The initial null means no popup appears before the first emission.
     */
    val activePopupBroadcast: StateFlow<AdminBroadcastMessage?> = combine(_adminBroadcastMessage, _dismissedBroadcastId) { active, dismissedId ->
        if (active != null && active.id != dismissedId) active else null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    /**
     * Starts from the persisted lock state. The Firestore observer in init replaces both this
     * value and the stored copy whenever a non-null remote lock arrives.
     */
    private val _maintenanceLockState = MutableStateFlow(AppPreferencesManager.loadMaintenanceLock(application))
    val maintenanceLockState: StateFlow<AppMaintenanceLockState> = _maintenanceLockState.asStateFlow()

    // ─── Integraciones Externas ───────────────────
    private val _integrationsStatus = MutableStateFlow(ExternalIntegrationsStatus())
    val integrationsStatus: StateFlow<ExternalIntegrationsStatus> = _integrationsStatus.asStateFlow()

    /**
     * Null means no checkout is pending.
     */
    private val _pendingGatewayCheckoutUrl = MutableStateFlow<String?>(null)
    val pendingGatewayCheckoutUrl: StateFlow<String?> = _pendingGatewayCheckoutUrl.asStateFlow()

    // ─── Sincronización Offline ────────────────────────
    private val _isDeviceOffline = MutableStateFlow(OfflineSyncManager.isOffline())
    /**
     * Read once at construction. After that, only offlineListener updates it.
     */
    val isDeviceOffline: StateFlow<Boolean> = _isDeviceOffline.asStateFlow()

    private val _pendingOfflineCount = MutableStateFlow(OfflineSyncManager.getPendingCount())
    /**
     * Starts from the manager's count. The auto-sync and replay listeners keep it current.
     */
    val pendingOfflineCount: StateFlow<Int> = _pendingOfflineCount.asStateFlow()

    /**
     * Ignores any argument and re-reads the offline flag from the manager, so the flow always
     * mirrors the manager's own state.
     */
    private val offlineListener: () -> Unit = {
        _isDeviceOffline.value = OfflineSyncManager.isOffline()
    }

    /**
     * The auto-sync callback hands over the pending count directly, so no re-read is needed here.
     */
    private val autoSyncListener: (Int) -> Unit = { pending ->
        _pendingOfflineCount.value = pending
    }

    /**
     * The replayed list is ignored. After a replay the remaining count is re-read from the
     * manager, because some actions may still be queued.
     */
    private val offlineReplayListener: (List<QueuedOfflineAction>) -> Unit = { _ ->
        _pendingOfflineCount.value = OfflineSyncManager.getPendingCount()
    }

    // ─── Sesión y Rol Activos ───────────────────────────────
    private val _currentRole = MutableStateFlow(UserRole.B2C_CLIENT)
    /**
     * Every session starts as a B2C client. Notifications and appointments are filtered by this
     * role.
     */
    val currentRole: StateFlow<UserRole> = _currentRole.asStateFlow()

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Null while logged out and until the restore coroutine in init finds the stored account.
     */
    val currentAccount: StateFlow<UserAccountEntity?> = _currentAccount.asStateFlow()

    // True while a stored session is still being restored
    private val _isRestoringSession = MutableStateFlow(AppPreferencesManager.loadActiveSession(application) != null)
    /**
     * Starts true only if a stored session exists. The restore coroutine sets it to false after
     * the lookup, whether or not the account was found, so the UI never waits forever.
     */
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession.asStateFlow()

    /**
     * Requires the role string "ADMIN" and an active account, so a deactivated admin reads false.
     * Eagerly starts at construction with false, so the value is correct even before any collector
     * subscribes.
     */
    val isAdminLoggedIn: StateFlow<Boolean> = _currentAccount.map { account ->
        account != null && account.role == "ADMIN" && account.isActive
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _showAccountAuthDialog = MutableStateFlow(false)
    val showAccountAuthDialog: StateFlow<Boolean> = _showAccountAuthDialog.asStateFlow()

    private val _socialPrefill = MutableStateFlow<SocialRegistrationPrefill?>(null)
    val socialPrefill: StateFlow<SocialRegistrationPrefill?> = _socialPrefill.asStateFlow()

    /**
     * The same preference key also decides, in init, whether pilot quote templates are added.
     * While true, the professional lists are projected near the user's location and requests skip
     * the coverage-radius filter.
     */
    private val _isDemoModeEnabled = MutableStateFlow(authPrefs.getBoolean("demo_mode_enabled", false))
    val isDemoModeEnabled: StateFlow<Boolean> = _isDemoModeEnabled.asStateFlow()

    // ─── Actualizaciones de la App ──────────────────────────
    private val _showAppUpdateDialog = MutableStateFlow(false)
    val showAppUpdateDialog: StateFlow<Boolean> = _showAppUpdateDialog.asStateFlow()

    /**
     * Loaded once. Only the auto-install flag and the custom manifest URL are taken from it.
     */
    private val initialUpdateSettings: AutoUpdateSettings = AppUpdateManager.loadAutoUpdateSettings(application)

    private val _autoInstallUpdatesEnabled = MutableStateFlow(initialUpdateSettings.autoInstallOnDetect)
    val autoInstallUpdatesEnabled: StateFlow<Boolean> = _autoInstallUpdatesEnabled.asStateFlow()

    private val _customUpdateManifestUrl = MutableStateFlow(initialUpdateSettings.customManifestUrl)
    val customUpdateManifestUrl: StateFlow<String?> = _customUpdateManifestUrl.asStateFlow()

    private val _availableAppUpdate = MutableStateFlow<RemoteAppReleaseInfo?>(null)
    /**
     * Null until an update check finds a newer release.
     */
    val availableAppUpdate: StateFlow<RemoteAppReleaseInfo?> = _availableAppUpdate.asStateFlow()

    private val _isAutoUpdating = MutableStateFlow(false)
    val isAutoUpdating: StateFlow<Boolean> = _isAutoUpdating.asStateFlow()

    private val _autoUpdateProgress = MutableStateFlow(0f)
    /**
     * Progress of the running automatic update, starting at 0.
     */
    val autoUpdateProgress: StateFlow<Float> = _autoUpdateProgress.asStateFlow()

    private val _autoUpdateStatusMessage = MutableStateFlow<String?>(null)
    val autoUpdateStatusMessage: StateFlow<String?> = _autoUpdateStatusMessage.asStateFlow()

    private val _autoUpdatePendingIntent = MutableStateFlow<Intent?>(null)
    /**
     * Null when no install intent is waiting to be launched.
     */
    val autoUpdatePendingIntent: StateFlow<Intent?> = _autoUpdatePendingIntent.asStateFlow()

    // ─── Módulo de Compartición Universal y QR Marketing ─────────────────
    private val _appShareConfig = MutableStateFlow(AppShareManager.loadConfig(application))
    /**
     * Share configuration loaded at construction; its preferred target seeds shareQrInitialTarget.
     */
    val appShareConfig: StateFlow<AppShareConfig> = _appShareConfig.asStateFlow()

    private val _showShareQrDialog = MutableStateFlow(false)
    val showShareQrDialog: StateFlow<Boolean> = _showShareQrDialog.asStateFlow()

    /**
     * Copied from the share config once at construction. Later changes to _appShareConfig do not
     * update this flow.
     */
    private val _shareQrInitialTarget = MutableStateFlow(_appShareConfig.value.preferredTarget)
    val shareQrInitialTarget: StateFlow<QrShareTarget> = _shareQrInitialTarget.asStateFlow()

    private val _rememberEmailEnabled = MutableStateFlow(authPrefs.getBoolean("remember_email_enabled", false))
    val rememberEmailEnabled: StateFlow<Boolean> = _rememberEmailEnabled.asStateFlow()

    /**
     * getString may return null, so "?: \"\"" guarantees a non-null string. No stored email
     * therefore reads as "".
     */
    private val _rememberedEmail = MutableStateFlow(authPrefs.getString("remembered_email", "") ?: "")
    val rememberedEmail: StateFlow<String> = _rememberedEmail.asStateFlow()

    private val _showCybersecurityDialog = MutableStateFlow(false)
    val showCybersecurityDialog: StateFlow<Boolean> = _showCybersecurityDialog.asStateFlow()

    // ─── Panel Admin: Diálogo de Cuenta Bancaria Global ──────────────
    private val _platformBankAccount = MutableStateFlow(PlatformBankAccountManager.loadAccount(application))
    /**
     * Loaded from its manager when the model is built.
     */
    val platformBankAccount: StateFlow<PlatformBankAccount> = _platformBankAccount.asStateFlow()

    private val _showAdminBankAccountDialog = MutableStateFlow(false)

    /**
     * One of the request-form fields. Init sets it to an empty string together with the other form
     * defaults.
     */
    private var requestTitle: String

    /**
     * Kotlin runs property initializers and this block in source order. A flow must therefore be
     * assigned before any later combine reads it; for example, userLocation is set before
     * activeUserPostalCode combines it.
     */
    init {
        showAdminBankAccountDialog = _showAdminBankAccountDialog.asStateFlow()

        _showEmergencySosDialog = MutableStateFlow(false)
        showEmergencySosDialog = _showEmergencySosDialog.asStateFlow()

        _showOfflineSyncDialog = MutableStateFlow(false)
        showOfflineSyncDialog = _showOfflineSyncDialog.asStateFlow()

        // ─── Controles Comunitarios UI ──────────────────────────────────────────
        _showFeedbackForumDialog = MutableStateFlow(false)
        showFeedbackForumDialog = _showFeedbackForumDialog.asStateFlow()

        // ─── Foro Comunitario Reactivo ──────────────
        allForumPosts = repository.getAllForumPosts()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Counts every post in the list, with no filter on post state.
        openForumPostsCount = allForumPosts.map { posts ->
            posts.size
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        // ─── Gestión de Pro Gamificación ───────────────
        _showProGamificationDialog = MutableStateFlow(false)
        showProGamificationDialog = _showProGamificationDialog.asStateFlow()

        // ─── APPEARANCE & THEME ──────────────────────────────────────────────────
        // Cargadas desde las preferencias guardadas
        _currentPalette = MutableStateFlow(
            AppPreferencesManager.loadThemePalette(application)
        )
        // Each appearance setting is read from its saved preference once and exposed read-only.
        currentPalette = _currentPalette.asStateFlow()

        _isDarkMode = MutableStateFlow(
            AppPreferencesManager.loadDarkMode(application)
        )
        isDarkMode = _isDarkMode.asStateFlow()

        _currentFontStyle = MutableStateFlow(
            AppPreferencesManager.loadFontStyle(application)
        )
        currentFontStyle = _currentFontStyle.asStateFlow()

        _currentCornerStyle = MutableStateFlow(
            AppPreferencesManager.loadCornerStyle(application)
        )
        currentCornerStyle = _currentCornerStyle.asStateFlow()

        _currentVisualDensity = MutableStateFlow(
            AppPreferencesManager.loadVisualDensity(application)
        )
        currentVisualDensity = _currentVisualDensity.asStateFlow()

        _showThemeColorPicker = MutableStateFlow(false)
        showThemeColorPicker = _showThemeColorPicker.asStateFlow()

        _b2cTab = MutableStateFlow(0)
        // Tab indices start at the first tab (0) for both the client and the business views.
        b2cTab = _b2cTab.asStateFlow()

        _b2bTab = MutableStateFlow(0)
        b2bTab = _b2bTab.asStateFlow()

        // ─── GPS LOCATION STATE ──────────────────────────────────────────────────
        _userLocation = MutableStateFlow(
            UserLocation(
                40.4168, -3.7038,
                50f,
                "Tu zona actual (Detectar GPS)",
                false,
                activePostalCode = "28013"
            )
        )
        // Starts with a fixed fallback location that has an active postal code, so postal-code
        // ordering works before any GPS fix. refreshGpsLocation at the end of init may replace it.
        userLocation = _userLocation.asStateFlow()

        // The active postal code uses the location's code if it is non-blank, otherwise the
        // account's code, otherwise an empty string. For example, location "" with account "28001"
        // gives "28001", and both blank gives "". The Eagerly initial value matches the fallback
        // location's code.
        activeUserPostalCode = combine(
            userLocation,
            currentAccount
        ) { location, account ->
            when {
                !location.activePostalCode.isNullOrBlank() -> location.activePostalCode
                !account?.postalCode.isNullOrBlank() -> account?.postalCode ?: location.activePostalCode.orEmpty()
                else -> location.activePostalCode.orEmpty()
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, "28013")

        // ─── DEVICE PERMISSIONS & GPS UI ─────────────────────────────────────────
        _isGpsPermissionGranted = MutableStateFlow(
            LocationHelper.hasLocationPermission(application)
        )
        // Permission state read once here. The last step of init uses the same check to decide
        // whether to refresh GPS.
        isGpsPermissionGranted = _isGpsPermissionGranted.asStateFlow()

        _isDeviceLocationEnabled = MutableStateFlow(LocationHelper.isLocationEnabled(application))
        // Whether device location services were on at construction.
        isDeviceLocationEnabled = _isDeviceLocationEnabled.asStateFlow()

        _gpsStatusMessage = MutableStateFlow(null)
        gpsStatusMessage = _gpsStatusMessage.asStateFlow()

        _isLocating = MutableStateFlow(false)
        isLocating = _isLocating.asStateFlow()

        // ─── RADAR & FILTERS ─────────────────────────────────────────────────────
        radarRadiusKm = MutableStateFlow(5.0)
        radarCategoryFilter = MutableStateFlow(null)
        radarEmergencyOnly = MutableStateFlow(false)
        radarPostalCodeFilter = MutableStateFlow(null)
        // Null means requests from every postal code are shown, with the user's own code first.
        b2bPostalCodeFilter = MutableStateFlow(null)

        _selectedMapPro = MutableStateFlow(null)
        selectedMapPro = _selectedMapPro.asStateFlow()

        _selectedMapRequest = MutableStateFlow(null)
        selectedMapRequest = _selectedMapRequest.asStateFlow()

        // Radius in km for requestsWithDistance. Demo mode ignores it.
        proCoverageRadiusKm = MutableStateFlow(15.0)
        searchQuery = MutableStateFlow("")
        selectedCategoryFilter = MutableStateFlow(null)
        onlyPremiumFilter = MutableStateFlow(false)
        onlyFavoritesFilter = MutableStateFlow(false)
        // Applied after distances are computed, so a pro at 10.04 km (rounded to 10.0) still
        // passes with the default of 10 km.
        maxDistanceFilter = MutableStateFlow(10.0)
        proSortMode = MutableStateFlow(ProSortMode.RATING_VISIBILITY)

        // The user's favorite entries from the repository.
        favorites = repository.getFavorites()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Reduced to a set of professional ids so the favorites filter checks membership instead
        // of scanning the list.
        favoriteProIds = favorites.map { list ->
            list.map { it.professionalId }.toSet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

        allProfessionals = repository.getAllProfessionals()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // The typed combine overloads accept at most five flows, so the inputs are packed into a
        // pair, a triple, the sort mode and a pair, then destructured in the outer lambda. The
        // steps run in order: name, category and premium filter; demo projection; distance
        // rounding; favorites and max-distance filter; the chosen sort; then own postal code
        // first.
        filteredProfessionals = combine(
            combine(allProfessionals, searchQuery, selectedCategoryFilter, onlyPremiumFilter, onlyFavoritesFilter) { pros, query, category, onlyPremium, onlyFavorites ->
                val matching = pros.filter { pro ->
                    (query.isBlank() || pro.name.contains(query, ignoreCase = true)) &&
                        (category == null || pro.category == category) &&
                        (!onlyPremium || pro.isPremium)
                }
                // The favorites flag is passed on instead of applied here, because the favorite
                // ids come from the other combine branch.
                matching to onlyFavorites
            },
            combine(favoriteProIds, maxDistanceFilter, userLocation) { favoriteIds, maxDistance, location ->
                Triple(favoriteIds, maxDistance, location)
            },
            proSortMode,
            combine(activeUserPostalCode, isDemoModeEnabled) { postalCode, demoEnabled ->
                postalCode to demoEnabled
            }
        ) { (matching, onlyFavorites), (favoriteIds, maxDistance, location), sortMode, (postalCode, demoEnabled) ->
            val located = if (demoEnabled) LocationHelper.projectDemoProfessionalsNearAnchor(matching, location) else matching
            // Distances are rounded to one decimal. For example, 3.46 km becomes Math.round(34.6)
            // = 35, and 35 / 10.0 = 3.5. Math.round returns a Long, and dividing by 10.0 turns it
            // back into a Double.
            val candidates = located.map { pro ->
                pro.copy(distanceKm = Math.round(LocationHelper.calculateDistanceKm(location.latitude, location.longitude, pro.latitude, pro.longitude) * 10.0) / 10.0)
            }.filter { pro ->
                (!onlyFavorites || pro.id in favoriteIds) && pro.distanceKm <= maxDistance
            }
            // RATING_VISIBILITY orders by rating, highest first; every other mode orders by
            // distance, nearest first. The later sortedBy on postal code is stable. It only moves
            // same-code pros to the front (false sorts before true) and keeps this order within
            // each group.
            val sorted = if (sortMode == ProSortMode.RATING_VISIBILITY) {
                candidates.sortedByDescending { it.rating }
            } else {
                candidates.sortedBy { it.distanceKm }
            }
            // Professionals in the user's own postal code come first
            sorted.sortedBy { it.postalCode != postalCode }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Uses the same demo projection and one-decimal rounding as filteredProfessionals. Then it
        // keeps pros within the radar radius, the chosen category, and, if requested, only those
        // with 24h emergency service. Demo mode does not bypass the radius here.
        baseProsInRadar = combine(
            combine(allProfessionals, userLocation, isDemoModeEnabled) { pros, location, demoEnabled ->
                val located = if (demoEnabled) LocationHelper.projectDemoProfessionalsNearAnchor(pros, location) else pros
                located.map { pro ->
                    pro.copy(distanceKm = Math.round(LocationHelper.calculateDistanceKm(location.latitude, location.longitude, pro.latitude, pro.longitude) * 10.0) / 10.0)
                }
            },
            radarRadiusKm,
            radarCategoryFilter,
            radarEmergencyOnly
        ) { pros, radiusKm, category, emergencyOnly ->
            pros.filter { pro ->
                pro.distanceKm <= radiusKm &&
                    (category == null || pro.category == category) &&
                    (!emergencyOnly || pro.emergency24h)
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Distinct postal codes among the radar pros, in first-appearance order, with the user's
        // own code moved to the front by a stable sort.
        allRadarProPostalCodes = combine(baseProsInRadar, activeUserPostalCode) { pros, postalCode ->
            pros.map { it.postalCode }.distinct().sortedBy { it != postalCode }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // With no postal filter, every radar pro is shown with the user's code first. With a
        // filter, only pros with exactly that code remain, in their base order.
        prosInRadar = combine(baseProsInRadar, radarPostalCodeFilter, activeUserPostalCode) { pros, postalCodeFilter, postalCode ->
            if (postalCodeFilter == null) {
                pros.sortedBy { it.postalCode != postalCode }
            } else {
                pros.filter { it.postalCode == postalCodeFilter }
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // ─── Profesionales de urgencias 24h más cercanos ───────────────
        nearestActive24hPros = combine(
            combine(allProfessionals, userLocation, isDemoModeEnabled) { pros, location, demoEnabled ->
                Triple(pros, location, demoEnabled)
            },
            repository.getProSettings(),
            currentAccount,
            activeUserPostalCode
        ) { (rawPros, location, demoEnabled), localProSettings, account, activePostalCode ->
            val pros = if (demoEnabled) LocationHelper.projectDemoProfessionalsNearAnchor(rawPros, location) else rawPros
            // Read from preferences on each emission rather than observed, so toggling alerts
            // alone does not re-emit. The new value applies at the next change of any combined
            // flow.
            val alertsEnabled = AppPreferencesManager.isBackgroundNotificationsEnabled(getApplication<Application>())
            // Every pro gets the same one-decimal distance as the other lists before filtering.
            pros.map { entity ->
                entity.copy(distanceKm = Math.round(LocationHelper.calculateDistanceKm(location.latitude, location.longitude, entity.latitude, entity.longitude) * 10.0) / 10.0)
            }.filter { entity ->
                // The local professional's own profile only shows while it is available, unlocked and alerts are on
                val isOwnProfile = entity.id == "pro_1" ||
                    (account != null && account.role == "PRO" && entity.id == account.id)
                // The id "pro_1" always counts as the own profile, as does a PRO account's own id.
                // If no local pro settings exist, the own profile is not restricted and passes
                // like any other pro.
                val ownProfileActive = if (isOwnProfile && localProSettings != null) {
                    localProSettings.availability != ProAvailabilityStatus.OFFLINE &&
                        !localProSettings.isSubscriptionLocked() && alertsEnabled
                } else {
                    true
                }
                // Pros need 24h emergency service and a status other than OFFLINE. The sort puts
                // the nearest first; ties go to the user's postal code, then AVAILABLE before
                // other statuses, then higher rating. For example, two pros at 1.2 km are ordered
                // by whether their code matches the user's.
                entity.emergency24h && entity.availability != ProAvailabilityStatus.OFFLINE && ownProfileActive
            }.sortedWith(
                compareBy<ProfessionalEntity> { it.distanceKm }
                    .thenBy { it.postalCode != activePostalCode }
                    .thenBy { it.availability != ProAvailabilityStatus.AVAILABLE }
                    .thenByDescending { it.rating }
            )
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // groupBy keeps keys in the order they first appear in the already ordered prosInRadar.
        // The stable sort then only moves the user's own postal-code group to the front.
        groupedProsInRadar = combine(prosInRadar, activeUserPostalCode) { pros, postalCode ->
            pros.groupBy { it.postalCode }.toList().sortedBy { it.first != postalCode }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // ─── SERVICE REQUESTS ────────────────────────────────────────────────────
        allRequests = repository.getAllRequests()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Each request is paired with its rounded distance in km. In demo mode every request is
        // kept; otherwise only those within proCoverageRadiusKm remain. For example, 15.04 km
        // rounds to 15.0 and passes the default radius.
        requestsWithDistance = combine(allRequests, userLocation, proCoverageRadiusKm, isDemoModeEnabled) { requests, location, radiusKm, demoEnabled ->
            requests.map { request ->
                request to Math.round(LocationHelper.calculateDistanceKm(location.latitude, location.longitude, request.latitude, request.longitude) * 10.0) / 10.0
            }.filter { (_, distanceKm) -> demoEnabled || distanceKm <= radiusKm }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Distinct request postal codes, with the user's own code first, for the business postal
        // filter.
        allRequestPostalCodes = combine(requestsWithDistance, activeUserPostalCode) { requests, postalCode ->
            requests.map { it.first.postalCode }.distinct().sortedBy { it != postalCode }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Same rule as prosInRadar: no filter shows every request with the user's own code first,
        // and a filter keeps only exact matches.
        filteredRequestsWithDistance = combine(requestsWithDistance, b2bPostalCodeFilter, activeUserPostalCode) { requests, postalCodeFilter, postalCode ->
            if (postalCodeFilter == null) {
                requests.sortedBy { it.first.postalCode != postalCode }
            } else {
                requests.filter { it.first.postalCode == postalCodeFilter }
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Groups request pairs by postal code. The user's group comes first and the others keep
        // first-appearance order.
        groupedRequestsByPostalCode = combine(filteredRequestsWithDistance, activeUserPostalCode) { requests, postalCode ->
            requests.groupBy { it.first.postalCode }.toList().sortedBy { it.first != postalCode }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Live list of all quotes from the repository.
        allQuotes = repository.getAllQuotes()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Null until settings are stored or the first database emission arrives.
        proSettings = repository.getProSettings()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

        // Missing settings are treated as AVAILABLE, matching the initial value.
        proAvailabilityStatus = proSettings.map { settings ->
            settings?.availability ?: ProAvailabilityStatus.AVAILABLE
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ProAvailabilityStatus.AVAILABLE)

        // Locked only when the logged-in account has the PRO role and stored settings report a
        // locked subscription. Clients and logged-out users never read true.
        isProSubscriptionLocked = combine(proSettings, currentAccount) { settings, account ->
            account?.role == "PRO" && settings != null && settings.isSubscriptionLocked()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        _selectedPro = MutableStateFlow(null)
        selectedPro = _selectedPro.asStateFlow()

        _showEditProProfileDialog = MutableStateFlow(false)
        showEditProProfileDialog = _showEditProProfileDialog.asStateFlow()

        // ─── NOTIFICATIONS, WARRANTIES & BEFORE/AFTER STATES ────
        activeNotifications = combine(repository.getAllNotifications(), _currentRole, _currentAccount) { notifications, role, account ->
            notifications.filter { notification ->
                (notification.targetRole == null || notification.targetRole == role.name) &&
                    (notification.recipientId == null || notification.recipientId == account?.id)
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // A notification is visible when its target role is null or equals the current role's
        // name, and its recipient is null or equals the account id. While logged out the account
        // is null, so only notifications with no recipient pass. The unread count is taken over
        // that visible set.
        unreadNotificationCount = activeNotifications.map { notifications ->
            notifications.count { !it.isRead }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        _showNotificationCenterDialog = MutableStateFlow(false)
        showNotificationCenterDialog = _showNotificationCenterDialog.asStateFlow()

        // Live list of before/after projects from the repository.
        beforeAfterProjects = repository.getAllBeforeAfterProjects()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        _showAddBeforeAfterProjectDialog = MutableStateFlow(false)
        showAddBeforeAfterProjectDialog = _showAddBeforeAfterProjectDialog.asStateFlow()

        // ─── ESCROW, DISPUTE & SIGNATURE CONTROLS ──────────────────────────────────
        _escrowTargetQuote = MutableStateFlow(null)
        escrowTargetQuote = _escrowTargetQuote.asStateFlow()

        _signatureTargetQuote = MutableStateFlow(null)
        signatureTargetQuote = _signatureTargetQuote.asStateFlow()

        // ─── Pro KYC Toggle ─────────────────────────────────────────────────────
        _showProKycDialog = MutableStateFlow(false)
        showProKycDialog = _showProKycDialog.asStateFlow()

        _disputeTargetQuote = MutableStateFlow(null)
        disputeTargetQuote = _disputeTargetQuote.asStateFlow()

        _proDefenseTargetQuote = MutableStateFlow(null)
        proDefenseTargetQuote = _proDefenseTargetQuote.asStateFlow()

        _warrantyTargetQuote = MutableStateFlow(null)
        warrantyTargetQuote = _warrantyTargetQuote.asStateFlow()

        _warrantyClaimTargetQuote = MutableStateFlow(null)
        warrantyClaimTargetQuote = _warrantyClaimTargetQuote.asStateFlow()

        // ─── TRILINGUAL SYSTEM & FISCAL CALC ────────────────────────────────────
        _appLanguage = MutableStateFlow(
            run {
                // The "ES" default covers a missing key. The Elvis operator below covers a null
                // return.
                val savedLang = authPrefs.getString("app_language", "ES")
                // Whatever is stored is passed through getLanguage, and only the resulting
                // language's code is kept.
                AppLocalization.getLanguage(savedLang ?: "ES").code
            }
        )
        appLanguage = _appLanguage.asStateFlow()

        _showCalloutFeeDialog = MutableStateFlow(false)
        showCalloutFeeDialog = _showCalloutFeeDialog.asStateFlow()

        // Defaults to "IVA" when the key is missing or returns null.
        _selectedFiscalTaxType = MutableStateFlow(authPrefs.getString("fiscal_tax_type", "IVA") ?: "IVA")
        selectedFiscalTaxType = _selectedFiscalTaxType.asStateFlow()

        // Stored as a Float and widened to a Double. The widening keeps the Float's binary value,
        // so 0.21f becomes about 0.20999999344348907, not exactly 0.21.
        _selectedFiscalTaxRate = MutableStateFlow(authPrefs.getFloat("fiscal_tax_rate", 0.21f).toDouble())
        selectedFiscalTaxRate = _selectedFiscalTaxRate.asStateFlow()

        _selectedFiscalIrpfRate = MutableStateFlow(
            authPrefs.getFloat("fiscal_irpf_rate", 0.15f).toDouble().coerceIn(0.0, 0.45)
        )
        // The stored IRPF rate is clamped to 0.0..0.45. For example, a stored 0.5 reads as 0.45,
        // and a negative value reads as 0.0.
        selectedFiscalIrpfRate = _selectedFiscalIrpfRate.asStateFlow()

        // ─── REQUEST CREATION & PUBLICATION PRO-MODAL ───────────────────────────
        _showCreateRequestSheet = MutableStateFlow(false)
        showCreateRequestSheet = _showCreateRequestSheet.asStateFlow()

        _requestMediaUris = MutableStateFlow(emptyList())
        // URIs of the media attached to the request being created, initially empty.
        requestMediaUris = _requestMediaUris.asStateFlow()

        _previewMediaUrl = MutableStateFlow(null)
        previewMediaUrl = _previewMediaUrl.asStateFlow()

        // ─── 360º MEDIA VIEWER & COMPLETION CONTROL ──────────────────────────────────
        _jobCompletionTargetQuote = MutableStateFlow(null)
        jobCompletionTargetQuote = _jobCompletionTargetQuote.asStateFlow()

        // Defaults for the request form. The budget is kept as the string "85", and the client
        // name starts as a fixed placeholder.
        requestTitle = ""
        requestCategory = ServiceCategory.PLUMBING
        requestDescription = ""
        requestUrgency = UrgencyLevel.URGENT_24H
        requestAddress = ""
        requestPostalCode = ""
        requestBudget = "85"
        requestClientName = "Cliente SoluHogar"

        _quoteTargetRequest = MutableStateFlow(null)
        // Null means no request is currently being quoted.
        quoteTargetRequest = _quoteTargetRequest.asStateFlow()

        // ─── SOLUBOT AI ASSISTANT STATE ──────────────────────────────────────────
        _chatMessages = MutableStateFlow(
            listOf(
                SoluAIChatMessage(
                    "init_1",
                    false,
                    "¡Hola! Soy SoluBot, tu asistente inteligente de SOLUHOGAR. Cuéntame qué avería o proyecto tienes en tu vivienda o comunidad (por ejemplo: fuga en tubería, diferencial que salta, cerradura atascada, reforma de baño) y te daré un diagnóstico guiado instantáneo, estimación de precio y te prepararé la solicitud para conectar con los mejores profesionales con 0% de comisiones."
                )
            )
        )
        // The chat starts with a single greeting message, so the conversation is never empty on
        // first display.
        chatMessages = _chatMessages.asStateFlow()

        _aiChatState = MutableStateFlow(SoluBotUiState.Idle)
        // The assistant starts Idle, with no request in flight.
        aiChatState = _aiChatState.asStateFlow()

        _pendingAiImageUri = MutableStateFlow(null)
        pendingAiImageUri = _pendingAiImageUri.asStateFlow()

        // A static catalog assigned once, not a flow, so it never changes during the model's life.
        preventiveReminders = PreventiveMaintenanceCatalog.defaultReminders

        // ─── DIRECT CHAT MESSAGES ────────────────────────────────────────────
        allDirectMessages = repository.getAllDirectMessages()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        _activeConversation = MutableStateFlow(null)
        activeConversation = _activeConversation.asStateFlow()

        // Keeps messages exchanged in either direction between the selected conversation id and
        // the local id "ME_CLIENT", oldest first. With no conversation selected the result is
        // empty.
        activeChatMessages = combine(allDirectMessages, _activeConversation) { msgs, convId ->
            if (convId != null) {
                msgs.filter { (it.senderId == convId && it.receiverId == "ME_CLIENT") || (it.senderId == "ME_CLIENT" && it.receiverId == convId) }
                    .sortedBy { it.timestamp }
            } else emptyList()
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // One entry per sender of messages received by "ME_CLIENT". distinctBy keeps the first
        // message seen for each sender id, so a conversation that only has outgoing messages does
        // not appear.
        conversationsList = allDirectMessages.map { msgs ->
            msgs.filter { it.receiverId == "ME_CLIENT" }
                .map { Triple(it.senderId, it.senderName, it.senderRole) }
                .distinctBy { it.first }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // ─── DIRECT CHAT LOCALIZATION & TRANSLATION STATE ─────────────────────
        _chatSenderPerspective = MutableStateFlow("CLIENT") // CLIENT, PRO, or ADMIN
        chatSenderPerspective = _chatSenderPerspective.asStateFlow()

        // The saved app language is matched case-insensitively against ChatLanguage codes. If
        // nothing matches, the sender language falls back to ES.
        _chatSenderLanguage = MutableStateFlow(
            ChatLanguage.entries.find {
                it.code.equals(authPrefs.getString("app_language", "ES") ?: "ES", true)
            } ?: ChatLanguage.ES
        )
        chatSenderLanguage = _chatSenderLanguage.asStateFlow()

        _chatTargetLanguage = MutableStateFlow(ChatLanguage.EN)
        // The translation target defaults to EN regardless of the sender language.
        chatTargetLanguage = _chatTargetLanguage.asStateFlow()

        _isAutoTranslateEnabled = MutableStateFlow(false)
        isAutoTranslateEnabled = _isAutoTranslateEnabled.asStateFlow()

        _translatedMessages = MutableStateFlow(emptyMap())
        // Translations start empty; nothing is translated until auto-translate fills this map.
        translatedMessages = _translatedMessages.asStateFlow()

        // ─── QUOTE TEMPLATES ─────────────────────────────────────────────────
        var templates: List<QuoteTemplate> = loadPersistedQuoteTemplates()
        // Reads the demo key straight from preferences; it is the same key that seeded
        // _isDemoModeEnabled.
        if (authPrefs.getBoolean("demo_mode_enabled", false)) {
            // In demo mode the pilot templates are added unless a persisted one has the same id
            val persistedIds = templates.map { it.id }.toSet()
            // Persisted templates always win. For example, persisted ids {a} and pilot ids {a, b}
            // add only b.
            templates = templates + pilotQuoteTemplates().filter { !persistedIds.contains(it.id) }
        }
        _quoteTemplates = MutableStateFlow(templates)
        quoteTemplates = _quoteTemplates.asStateFlow()

        // Null means no template has been chosen for a new quote.
        _selectedTemplateForQuote = MutableStateFlow(null)
        selectedTemplateForQuote = _selectedTemplateForQuote.asStateFlow()

        allReviews = repository.getAllReviews()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Live list of invoices; selectedInvoice holds the one being viewed, initially none.
        allInvoices = repository.getAllInvoices()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        _selectedInvoice = MutableStateFlow(null)
        selectedInvoice = _selectedInvoice.asStateFlow()

        // ─── PRIVACY & CONSENTS ──────────────────────────────────────────────
        _showDataPrivacyDialog = MutableStateFlow(false)
        showDataPrivacyDialog = _showDataPrivacyDialog.asStateFlow()

        // Consent defaults: GPS radar and contact sharing start on, direct marketing starts off.
        // Nothing here reads them from preferences.
        consentGpsRadar = MutableStateFlow(true)
        consentContactSharing = MutableStateFlow(true)
        consentDirectMarketing = MutableStateFlow(false)

        // ─── ADMIN DATA ──────────────────────────────────────────────────────
        allAccounts = repository.getAllAccounts()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        planConfigs = repository.getPlanConfigs()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        allBackups = repository.getAllBackups()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        allSecurityLogs = repository.getAllSecurityLogs()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        _isBackingUp = MutableStateFlow(false)
        // False until a backup is running.
        isBackingUp = _isBackingUp.asStateFlow()

        // ─── APPOINTMENTS & CALENDAR ─────────────────────────────────────────
        allAppointments = repository.getAllAppointments()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // With no account, every appointment is shown. A B2C client sees only appointments where
        // they are the client. Any other role sees appointments where they are either the
        // professional or the client.
        userAppointments = combine(allAppointments, _currentAccount, _currentRole) { appointments, account, role ->
            if (account == null) {
                appointments
            } else if (role == UserRole.B2C_CLIENT) {
                appointments.filter { it.clientId == account.id }
            } else {
                appointments.filter { it.professionalId == account.id || it.clientId == account.id }
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // The current time is sampled only when the upstream list emits. An appointment that
        // passes its start time stays listed until the next emission.
        approachingReminders = userAppointments.map { appointments ->
            val now = System.currentTimeMillis()
            appointments.filter { it.startTimeMillis >= now }.sortedBy { it.startTimeMillis }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Locale.US keeps the digits and format of the yyyy-MM-dd string independent of the device
        // locale. The value is today's date at construction.
        _selectedCalendarDate = MutableStateFlow(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        selectedCalendarDate = _selectedCalendarDate.asStateFlow()

        _showCalendarDialog = MutableStateFlow(false)
        showCalendarDialog = _showCalendarDialog.asStateFlow()

        _showBookAppointmentDialog = MutableStateFlow(false)
        showBookAppointmentDialog = _showBookAppointmentDialog.asStateFlow()

        _appointmentTargetPro = MutableStateFlow(null)
        appointmentTargetPro = _appointmentTargetPro.asStateFlow()

        _appointmentTargetRequest = MutableStateFlow(null)
        appointmentTargetRequest = _appointmentTargetRequest.asStateFlow()

        // Captured once for the coroutines below and the final GPS and update calls.
        val app = getApplication<Application>()

        // Register the offline connectivity, auto-sync and replay listeners
        runCatching {
            // runCatching swallows any failure during registration, so construction continues. If
            // it fails, the offline flows keep their initial values.
            OfflineSyncManager.addListener(offlineListener)
            OfflineSyncManager.addAutoSyncListener(autoSyncListener)
            OfflineSyncManager.addReplayListener(offlineReplayListener)
        }

        // Ejecutar siembra de perfiles en un hilo secundario para no bloquear la interfaz de usuario
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher so the database writes stay off the main thread. Each
            // seeded id gets a profile image resolved from a category drawable name.
            val profiles = listOf(
                "pro_1" to app.resolveDrawableUri("cat_electricity").toString(),
                "pro_2" to app.resolveDrawableUri("cat_plumbing").toString(),
                "pro_3" to app.resolveDrawableUri("cat_hvac").toString(),
                "pro_4" to app.resolveDrawableUri("cat_appliances").toString(),
                "pro_5" to app.resolveDrawableUri("cat_locksmith").toString(),
                "pro_6" to app.resolveDrawableUri("cat_general").toString()
            )
            // takeIf yields null for every id except "pro_1", so only that profile receives
            // document and banner URLs.
            profiles.forEach { (id, uri) ->
                repository.seedDefaultProfessionalMedia(
                    professionalId = id,
                    docUri = "https://images.unsplash.com/photo-1554224155-8d04cb21cd6c?w=400&auto=format&fit=crop".takeIf { id == "pro_1" },
                    profileUri = uri,
                    bannerUri = "https://images.unsplash.com/photo-1581244277943-fe4a9c777189?w=800&auto=format&fit=crop".takeIf { id == "pro_1" }
                )
            }
        }

        // ─── Restauración de la sesión guardada ──────
        val initialSavedSession: StoredUserSession? = AppPreferencesManager.loadActiveSession(app)
        // Looks the stored account id up in the full account list. A found account becomes the
        // current account. A missing one clears the stored session, so the next launch starts
        // logged out.
        viewModelScope.launch(Dispatchers.IO) {
            if (initialSavedSession != null) {
                val account = repository.getAccountsList().find { it.id == initialSavedSession.accountId }
                if (account != null) {
                    _currentAccount.value = account
                } else {
                    AppPreferencesManager.clearActiveSession(app)
                }
            }
            // Runs whether or not a session existed. When none was stored the flag was already
            // false, so this write changes nothing.
            _isRestoringSession.value = false
        }

        // ─── Cuentas, foro y aviso de demostración por defecto ──────
        viewModelScope.launch(Dispatchers.IO) {
            // Three accounts are seeded in sequence, each with a hashed password computed on every
            // start. The forum seeding below names two of these ids as post authors.
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_admin_demo",
                    email = "admin@soluhogar.example",
                    phone = "",
                    passwordHash = AuthSecurityUtils.hashPassword("<DEMO_PASSWORD>"),
                    fullName = "Mi Administrador SoluHogar",
                    postalCode = "28001",
                    role = "ADMIN",
                    isVerified = true
                )
            )
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_whatsapp_demo_admin",
                    email = "demo_whatsapp_+34600000000@whatsapp.example",
                    phone = "+34600000000",
                    passwordHash = AuthSecurityUtils.hashPassword("<DEMO_PASSWORD>"),
                    fullName = "Administrador Demo WhatsApp",
                    postalCode = "28001",
                    role = "ADMIN",
                    isVerified = true
                )
            )
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_pro_demo",
                    email = "pro.demo@soluhogar.example",
                    phone = "600000000",
                    passwordHash = AuthSecurityUtils.hashPassword("<DEMO_PASSWORD>"),
                    fullName = "Profesional Demo",
                    postalCode = "28001",
                    role = "PRO",
                    isVerified = true,
                    consentGpsRadar = true
                )
            )

            // ─── Siembra de Foro por Defecto (Retos y Recomendaciones) ───────
            val existingPosts = repository.getAllForumPosts().first()
            // first() takes a single snapshot of the table. The two posts are inserted only when
            // no post exists at all, so they are not added again once the forum has content.
            if (existingPosts.isEmpty()) {
                repository.insertForumPost(ForumPostEntity(
                    title = "¿Cómo eliminar humedades en sótano con aislamiento elástico?",
                    content = "He instalado lana mineral comprimida en mi sótano tras informarme en el foro, muy buena tejnología impermeabilizante.",
                    category = "CONSEJO",
                    authorId = "account_pro_demo",
                    authorName = "Profesional Demo",
                    upvotes = 45,
                    commentsCount = 8
                ))
                repository.insertForumPost(ForumPostEntity(
                    title = "RETO MAKER: Crear enrutador-Wi-Fi escalable retrítil en casa",
                    content = "Tengo una caja de 5x5 cm donde meter mi router para que en tiempo real, si duermo tarde, saque el Wi-Fi a esconderse en el dormitorio. Ya he modificado carcasa con PLA 3D. ¡Saludos!",
                    category = "RETO",
                    authorId = "account_whatsapp_demo_admin",
                    authorName = "Administrador Demo WhatsApp",
                    upvotes = 125,
                    commentsCount = 20
                ))
            }

            // Se usa un aviso por defecto si no hay ninguno guardado
            if (_adminBroadcastMessage.value == null) {
                // Used only when no broadcast was loaded from preferences. It is persisted first
                // and then published.
                val defaultBroadcast = AdminBroadcastMessage(
                    id = "broadcast_neon_1",
                    title = "🎨 Compara Presupuestos de Pintores y Pladur",
                    message = "Asesórate con empresas de reformas verificadas en SoluHogar. Comprueba las garantías antes de contratar reformas instantáneas.",
                    imageUrl = "https://source.unsplash.com/featured/800x450/?home-renovation",
                    linkUrl = "https://reformas.example/empresas",
                    linkText = "BUSCAR EMPRESAS PINTORAS",
                    isActive = true
                )
                AppPreferencesManager.saveAdminBroadcast(getApplication(), defaultBroadcast)
                _adminBroadcastMessage.value = defaultBroadcast
                // Clearing the dismissed id in both preferences and the flow makes
                // activePopupBroadcast emit the new default broadcast.
                AppPreferencesManager.saveDismissedBroadcastId(getApplication(), null)
                _dismissedBroadcastId.value = null
            }
        }

        // ─── Observadores de Firebase Firestore en Tiempo Real ───────────────────────
        viewModelScope.launch {
            // Observar Banner de Mensajes Globales del Administrador
            firestorePlatformSync.observeAdminBroadcast()
                .catch { }
                .collect { broadcast ->
                    if (broadcast != null) {
                        // Null remote values are ignored, so the last broadcast stays in place.
                        // The empty catch ends collection on error without changing state.
                        AppPreferencesManager.saveAdminBroadcast(getApplication(), broadcast)
                        _adminBroadcastMessage.value = broadcast
                    }
                }
        }
        // Follows the remote maintenance lock the same way as the broadcast. Non-null states are
        // persisted and published, and errors end collection quietly.
        viewModelScope.launch {
            // Observar Bloqueo de Mantenimiento del Administrador en Tiempo Real
            firestorePlatformSync.observeMaintenanceLock()
                .catch { }
                .collect { lockState ->
                    if (lockState != null) {
                        AppPreferencesManager.saveMaintenanceLock(getApplication(), lockState)
                        _maintenanceLockState.value = lockState
                    }
                }
        }

        // A GPS refresh is attempted only when permission was already granted, and any exception
        // it throws is swallowed so construction still completes.
        runCatching { if (LocationHelper.hasLocationPermission(app)) refreshGpsLocation(app) }

        // ─── Comprobación automática de actualizaciones ─────
        runCatching { checkForAppUpdatesAutomatically(app) }
    }
}
