// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
/*
 * Holds the app's screen state as StateFlows. This covers the session and role, theme and consent
 * choices read once from private preferences, dialog visibility, and lists derived from the
 * repository's database flows. Most lists are built by combining upstream flows and sharing the
 * result with stateIn in viewModelScope, which keeps the upstream alive for five seconds after the
 * last collector leaves. The signed-in account and activeCloudSyncUid together decide whose
 * catalog profile counts as the user's own, and that choice changes filtering, sorting and
 * notification lookup. Cloud sync is started and stopped per account through two private helpers
 * that keep activeCloudSyncUid and cloudSyncJobs in step.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppNotificationEntity
import com.example.data.local.AppointmentEntity
import com.example.data.local.BackupSnapshotEntity
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ClientFavoriteEntity
import com.example.data.local.DirectChatMessageEntity
import com.example.data.local.ForumPostEntity
import com.example.data.local.InvoiceEntity
import com.example.data.local.PlanConfigEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.SecurityAuditLogEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.UserLocation
import com.example.data.model.AppointmentType
import com.example.data.model.ChatLanguage
import com.example.data.model.ConversationSummary
import com.example.data.model.DirectConversationInfo
import com.example.data.model.PreventiveMaintenanceReminder
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.ExternalIntegrationsStatus
import com.example.data.remote.FirestorePlatformSync
import com.example.data.remote.FirestoreSocialSync
import com.example.data.remote.SoluBotAiService
import com.example.data.remote.SoluBotUiState
import com.example.data.repository.SoluhogarRepository
import com.example.ui.theme.AppCornerStyle
import com.example.ui.theme.AppFontStyle
import com.example.ui.theme.AppThemePalette
import com.example.ui.theme.AppVisualDensity
import com.example.util.AppShareConfig
import com.example.util.AutoUpdateSettings
import com.example.util.LegalCompanyConfig
import com.example.util.PlatformBankAccount
import com.example.util.QrShareTarget
import com.example.util.RemoteAppReleaseInfo
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Built from the Application, so it can open preferences and the repository without an Activity.
 * Every flow here lives as long as the ViewModel, and each MutableStateFlow's starting value is
 * read once during construction.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One repository instance, handed to the three sync helpers and the AI service below, so all
     * of them read and write the same local data.
     */
    private val repository = SoluhogarRepository(application)
    /**
     * Private preferences file behind demo mode, the remembered email, GPS flags, consents, app
     * language and theme choices. Each flow below reads its start value from this file once.
     */
    private val authPrefs = application.getSharedPreferences("soluhogar_auth_prefs", Context.MODE_PRIVATE)

    // Pending account recovery code with its expiry time and attempt count
    private data class RecoveryEmailDispatch(
        val code: String,
        val expiresAt: Long,
        val attempts: Int = 0
    )

    /**
     * Pending codes per string key. Each entry carries its own expiry and attempt count, so a
     * check must look at both before accepting a code. The map lives only in memory and is empty
     * again for a new ViewModel.
     */
    private val activeRecoveryCodes = mutableMapOf<String, RecoveryEmailDispatch>()

    private val cloudSyncRepository = CloudSyncRepository(repository)
    private val firestoreSocialSync = FirestoreSocialSync(repository)
    private val firestorePlatformSync = FirestorePlatformSync(repository)

    private val soluBotAiService = SoluBotAiService(repository)

    /**
     * Uid whose cloud sync jobs are running, or null. The professional, radar and notification
     * flows compare the signed-in account's uid with it to decide whether that account's catalog
     * profile gets own-profile treatment.
     */
    private var activeCloudSyncUid: String? = null
    private var aiJob: Job? = null
    private var lastAiImageUri: String? = null
    private var lastAiPromptText: String? = null

    // Keeps only the digits of a recovery code, at most five
    private fun normalizeRecoveryCode(code: String): String = code.trim().filter { it.isDigit() }.take(5)

    /**
     * Starts cloud sync for a non-admin account and does nothing more for the same uid. An admin
     * account never syncs: any running jobs are stopped and nothing starts. Moving from uid A to
     * uid B stops A's jobs before B is recorded, so jobs for only one account are held at a time.
     */
    private fun startCloudSyncForCurrentUser(account: UserAccountEntity) {
        if (account.role == UserRole.ADMIN) {
            stopCloudSyncIfNeeded()
            return
        }

        if (activeCloudSyncUid == account.uid) return

        // Must run before the uid is overwritten, because it clears both activeCloudSyncUid and
        // the job list. Skipping it would leave the previous account's jobs running without a
        // reference.
        stopCloudSyncIfNeeded()
        activeCloudSyncUid = account.uid

        // Replaces the job list with the repository's sync jobs. The social sync result is
        // appended next, so one later stop call hands every job of this session back together.
        cloudSyncJobs = cloudSyncRepository.startUserCloudSync(
            uid = account.uid,
            role = account.role
        )
        firestoreSocialSync.start(account.uid).let { cloudSyncJobs = cloudSyncJobs + it }
    }

    /**
     * Does nothing when neither a uid nor jobs are recorded. Otherwise it passes all jobs to the
     * repository to stop and resets both fields, so the next start call proceeds for any uid,
     * including the same one.
     */
    private fun stopCloudSyncIfNeeded() {
        if (activeCloudSyncUid != null || cloudSyncJobs.isNotEmpty()) {
            cloudSyncRepository.stopUserCloudSync(cloudSyncJobs)
            cloudSyncJobs = emptyList()
            activeCloudSyncUid = null
        }
    }

    /**
     * Jobs of the current cloud sync. It is empty after every stop and holds both repository and
     * social sync jobs while a uid is active.
     */
    private var cloudSyncJobs: List<kotlinx.coroutines.Job> = emptyList()

    // Corporate legal configuration
    private val _legalCompanyConfig = MutableStateFlow(repository.legalPrefs.getLegalCompanyConfig())
    /**
     * Starts from the stored legal configuration; later reads go through this flow rather than the
     * preferences.
     */
    val legalCompanyConfig: StateFlow<LegalCompanyConfig> = _legalCompanyConfig

    // Real-time Admin Directing Broadcast Messages
    private val _adminBroadcastMessage = MutableStateFlow(repository.broadcastPrefs.getAdminBroadcastMessage())
    val adminBroadcastMessage: StateFlow<AdminBroadcastMessage> = _adminBroadcastMessage

    /**
     * Id of the broadcast the user closed, restored from preferences so a dismissed popup stays
     * hidden across restarts.
     */
    private val _dismissedBroadcastId = MutableStateFlow(repository.broadcastPrefs.getDismissedBroadcastId())
    /**
     * Yields the broadcast only while it is marked as a popup, is aimed at the current role's enum
     * name and differs from the dismissed id. In any other case it yields a default
     * AdminBroadcastMessage. Example: a popup for PROFESSIONAL whose id equals the stored
     * dismissed id gives the default message even for a professional.
     */
    val activePopupBroadcast: StateFlow<AdminBroadcastMessage> = combine(
        _adminBroadcastMessage,
        _dismissedBroadcastId
    ) { message, dismissedId ->
        val shouldShow = message.isPopupActive && 
                         message.targetIntendedRole == _currentRole.value.name && 
                         message.id != dismissedId
        // The default instance is what collectors receive when there is nothing to show, and it is
        // also the initial value before the first combine.
        if (shouldShow) message else AdminBroadcastMessage()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdminBroadcastMessage())

    // Maintenance mode lock rules management
    private val _maintenanceLockState = MutableStateFlow(repository.broadcastPrefs.getMaintenanceLockState())
    /**
     * Lock state read from the broadcast preferences at construction.
     */
    val maintenanceLockState: StateFlow<AppMaintenanceLockState> = _maintenanceLockState

    private val _integrationsStatus = MutableStateFlow(repository.integrationsPrefs.getStatus())
    /**
     * Status of external integrations as stored in preferences when the ViewModel was created.
     */
    val integrationsStatus: StateFlow<ExternalIntegrationsStatus> = _integrationsStatus
    private val _pendingGatewayCheckoutUrl = MutableStateFlow("")
    val pendingGatewayCheckoutUrl: StateFlow<String> = _pendingGatewayCheckoutUrl

    // Real-time offline/online state and queued records tracking
    private val _isDeviceOffline = MutableStateFlow(false)
    val isDeviceOffline: StateFlow<Boolean> = _isDeviceOffline

    /**
     * Starts from the repository's queued count and is then kept current by the two count
     * listeners below.
     */
    private val _pendingOfflineCount = MutableStateFlow(repository.getPendingOfflineActionsCount())
    val pendingOfflineCount: StateFlow<Int> = _pendingOfflineCount

    /**
     * Takes no argument and re-reads the offline state from the repository, so every call reflects
     * the device's state at that moment.
     */
    private val offlineListener: () -> Unit = {
        _isDeviceOffline.value = repository.isDeviceOffline()
    }

    /**
     * Uses the count passed in as-is, without asking the repository.
     */
    private val autoSyncListener: (Int) -> Unit = { count ->
        _pendingOfflineCount.value = count
    }

    /**
     * Ignores the replayed actions and asks the repository again, so the number shows what is
     * still queued after the replay rather than what was sent.
     */
    private val offlineReplayListener: (List<QueuedOfflineAction>) -> Unit = { _ ->
        _pendingOfflineCount.value = repository.getPendingOfflineActionsCount()
    }

    // User session state
    private val _currentRole = MutableStateFlow(repository.getCurrentUserRole())
    /**
     * Current role restored from the repository at construction. Several derived flows read its
     * value directly inside their lambdas.
     */
    val currentRole: StateFlow<UserRole> = _currentRole

    private val _currentAccount = MutableStateFlow(repository.getCurrentAccount())
    /**
     * Null when nobody is signed in. Favorites, notifications, appointments and request scoping
     * all branch on that null.
     */
    val currentAccount: StateFlow<UserAccountEntity?> = _currentAccount

    // True while the saved session is being restored
    private val _isRestoringSession = MutableStateFlow(true)
    /**
     * Starts true, so the UI treats the session as not yet restored until something sets this to
     * false.
     */
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession

    // Admin only when both the role and the signed-in account are admin
    val isAdminLoggedIn: StateFlow<Boolean> = combine(_currentRole, _currentAccount) { role, account ->
        role == UserRole.ADMIN && account?.role == UserRole.ADMIN
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Authentication Modal state
    private val _showAccountAuthDialog = MutableStateFlow(false)
    val showAccountAuthDialog: StateFlow<Boolean> = _showAccountAuthDialog

    // Social-login completion profile prefill information
    private val _socialPrefill = MutableStateFlow<SocialRegistrationPrefill?>(null)
    /**
     * Null means no social sign-up is waiting to be completed.
     */
    val socialPrefill: StateFlow<SocialRegistrationPrefill?> = _socialPrefill

    // Demo mode toggle
    private val _isDemoModeEnabled = MutableStateFlow(authPrefs.getBoolean("is_demo_mode_enabled", true))
    /**
     * Demo mode counts as on when the preference was never written.
     */
    val isDemoModeEnabled: StateFlow<Boolean> = _isDemoModeEnabled

    // App update checker state
    private val _showAppUpdateDialog = MutableStateFlow(false)
    val showAppUpdateDialog: StateFlow<Boolean> = _showAppUpdateDialog

    /**
     * Read once at construction. Only the auto-install flag is exposed as a flow.
     */
    private val initialUpdateSettings: AutoUpdateSettings = repository.updatePrefs.getAutoUpdateSettings()
    private val _autoInstallUpdatesEnabled = MutableStateFlow(initialUpdateSettings.isAutoInstallEnabled)
    val autoInstallUpdatesEnabled: StateFlow<Boolean> = _autoInstallUpdatesEnabled

    private val _customUpdateManifestUrl = MutableStateFlow("")
    val customUpdateManifestUrl: StateFlow<String> = _customUpdateManifestUrl

    private val _availableAppUpdate = MutableStateFlow<RemoteAppReleaseInfo?>(null)
    val availableAppUpdate: StateFlow<RemoteAppReleaseInfo?> = _availableAppUpdate
    private val _isAutoUpdating = MutableStateFlow(false)
    val isAutoUpdating: StateFlow<Boolean> = _isAutoUpdating

    private val _autoUpdateProgress = MutableStateFlow(0f)
    val autoUpdateProgress: StateFlow<Float> = _autoUpdateProgress

    private val _autoUpdateStatusMessage = MutableStateFlow("")
    val autoUpdateStatusMessage: StateFlow<String> = _autoUpdateStatusMessage

    private val _autoUpdatePendingIntent = MutableStateFlow<Intent?>(null)
    val autoUpdatePendingIntent: StateFlow<Intent?> = _autoUpdatePendingIntent
    /**
     * Null when no auto-install is underway.
     */
    private var autoInstallInFlightVersionCode: Long? = null
    private var autoUpdateCheckStarted = false
    /**
     * Volatile, so a write made on one thread is visible to reads on another without a lock.
     */
    @Volatile
    private var hasExplicitSessionAction = false
    private var hasManualLocationAnchor = false
    private val _appShareConfig = MutableStateFlow(repository.appSharePrefs.getConfig())
    val appShareConfig: StateFlow<AppShareConfig> = _appShareConfig

    private val _showShareQrDialog = MutableStateFlow(false)
    val showShareQrDialog: StateFlow<Boolean> = _showShareQrDialog

    private val _shareQrInitialTarget = MutableStateFlow(QrShareTarget.WEB)
    val shareQrInitialTarget: StateFlow<QrShareTarget> = _shareQrInitialTarget

    /**
     * Both remember-email values come straight from preferences. A stored null email becomes an
     * empty string.
     */
    private val _rememberEmailEnabled = MutableStateFlow(authPrefs.getBoolean("remember_email_enabled", false))
    val rememberEmailEnabled: StateFlow<Boolean> = _rememberEmailEnabled

    private val _rememberedEmail = MutableStateFlow(authPrefs.getString("remembered_email", "") ?: "")
    val rememberedEmail: StateFlow<String> = _rememberedEmail

    private val _showCybersecurityDialog = MutableStateFlow(false)
    val showCybersecurityDialog: StateFlow<Boolean> = _showCybersecurityDialog

    // Platform Account for Platform Fees Charging and Payment configuration
    private val _platformBankAccount = MutableStateFlow(repository.feesPrefs.getPlatformBankAccount())
    /**
     * Bank account for platform fees, loaded from the fees preferences at construction.
     */
    val platformBankAccount: StateFlow<PlatformBankAccount> = _platformBankAccount

    private val _showAdminBankAccountDialog = MutableStateFlow(false)
    val showAdminBankAccountDialog: StateFlow<Boolean> = _showAdminBankAccountDialog

    // Overlay visibility for emergencies and offline repair
    private val _showEmergencySosDialog = MutableStateFlow(false)
    val showEmergencySosDialog: StateFlow<Boolean> = _showEmergencySosDialog

    private val _showOfflineSyncDialog = MutableStateFlow(false)
    val showOfflineSyncDialog: StateFlow<Boolean> = _showOfflineSyncDialog

    // Feedback forum overlay and posts
    private val _showFeedbackForumDialog = MutableStateFlow(false)
    val showFeedbackForumDialog: StateFlow<Boolean> = _showFeedbackForumDialog

    /**
     * Forum posts straight from the repository. The list is empty until the first database
     * emission arrives.
     */
    val allForumPosts: StateFlow<List<ForumPostEntity>> = repository.getAllForumPosts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Counts posts whose status is exactly "Abierto". The comparison is case-sensitive, so any
     * other spelling is not counted.
     */
    val openForumPostsCount: StateFlow<Int> = allForumPosts
        .map { posts -> posts.count { it.status == "Abierto" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Collaboration role overlay visibility
    private val _showProGamificationDialog = MutableStateFlow(false)
    val showProGamificationDialog: StateFlow<Boolean> = _showProGamificationDialog

    // Profile Customization Theme (State Flows for dynamic Compose theming support)
    private val _currentPalette = MutableStateFlow(
        when (authPrefs.getString("theme_palette", AppThemePalette.CLASSIC.name)) {
            // Maps the stored palette name back to the enum. A missing or unknown name, like
            // CLASSIC itself, ends in the else branch.
            AppThemePalette.MIDNIGHT.name -> AppThemePalette.MIDNIGHT
            AppThemePalette.FOREST.name -> AppThemePalette.FOREST
            AppThemePalette.AMOLED.name -> AppThemePalette.AMOLED
            AppThemePalette.QUARTZ.name -> AppThemePalette.QUARTZ
            else -> AppThemePalette.CLASSIC
        }
    )
    val currentPalette: StateFlow<AppThemePalette> = _currentPalette

    /**
     * Light mode unless dark was stored.
     */
    private val _isDarkMode = MutableStateFlow(authPrefs.getBoolean("theme_is_dark", false))
    val isDarkMode: StateFlow<Boolean> = _isDarkMode

    private val _currentFontStyle = MutableStateFlow(
        when (authPrefs.getString("theme_font_style", AppFontStyle.DEFAULT.name)) {
            // Only the two named styles are recognised. Anything else, including a corrupted
            // value, becomes DEFAULT.
            AppFontStyle.SANS_SERIF.name -> AppFontStyle.SANS_SERIF
            AppFontStyle.MONOSPACE.name -> AppFontStyle.MONOSPACE
            else -> AppFontStyle.DEFAULT
        }
    )
    val currentFontStyle: StateFlow<AppFontStyle> = _currentFontStyle

    private val _currentCornerStyle = MutableStateFlow(
        when (authPrefs.getString("theme_corner_style", AppCornerStyle.SMOOTH.name)) {
            // PIXEL is chosen only on an exact name match; every other stored value gives SMOOTH.
            AppCornerStyle.PIXEL.name -> AppCornerStyle.PIXEL
            else -> AppCornerStyle.SMOOTH
        }
    )
    val currentCornerStyle: StateFlow<AppCornerStyle> = _currentCornerStyle

    private val _currentVisualDensity = MutableStateFlow(
        when (authPrefs.getString("theme_visual_density", AppVisualDensity.COMFORTABLE.name)) {
            // COMPACT is chosen only on an exact name match; every other stored value gives
            // COMFORTABLE.
            AppVisualDensity.COMPACT.name -> AppVisualDensity.COMPACT
            else -> AppVisualDensity.COMFORTABLE
        }
    )
    val currentVisualDensity: StateFlow<AppVisualDensity> = _currentVisualDensity

    private val _showThemeColorPicker = MutableStateFlow(false)
    val showThemeColorPicker: StateFlow<Boolean> = _showThemeColorPicker

    /**
     * Selected tab indexes for the two home layouts, both starting at index 0.
     */
    private val _b2cTab = MutableStateFlow(0)
    val b2cTab: StateFlow<Int> = _b2cTab
    private val _b2bTab = MutableStateFlow(0)
    val b2bTab: StateFlow<Int> = _b2bTab

    // GPS location state
    private val _userLocation = MutableStateFlow(repository.locationPrefs.getUserLocation())
    /**
     * Null until a location is saved. Every distance calculation below treats null as
     * Double.MAX_VALUE or as "outside".
     */
    val userLocation: StateFlow<UserLocation?> = _userLocation
    /**
     * Postal code of the saved location for professional and client roles only. Admins and a
     * missing location give null. distinctUntilChanged stops a move within the same postal code
     * from re-emitting.
     */
    private val activeUserPostalCode: StateFlow<String?> = combine(_userLocation, currentRole) { location, role ->
        when {
            location == null -> null
            role == UserRole.PROFESSIONAL || role == UserRole.CLIENT -> location.postalCode
            else -> null
        }
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * GPS permission and device location flags are remembered values from preferences, not a live
     * query of the system.
     */
    private val _isGpsPermissionGranted = MutableStateFlow(authPrefs.getBoolean("gps_permission_granted", false))
    val isGpsPermissionGranted: StateFlow<Boolean> = _isGpsPermissionGranted

    private val _isDeviceLocationEnabled = MutableStateFlow(authPrefs.getBoolean("device_location_enabled", false))
    val isDeviceLocationEnabled: StateFlow<Boolean> = _isDeviceLocationEnabled

    /**
     * Status text is chosen once here, depending on whether a location was already saved.
     */
    private val _gpsStatusMessage = MutableStateFlow(
        if (_userLocation.value != null) "Ubicación guardada: ${_userLocation.value?.displayName}"
        else "Ubicación no configurada."
    )
    val gpsStatusMessage: StateFlow<String> = _gpsStatusMessage

    private val _isLocating = MutableStateFlow(false)
    val isLocating: StateFlow<Boolean> = _isLocating

    // Geospatial radar filters
    private val radarRadiusKm = MutableStateFlow(10.0) // radar radius in km
    /**
     * A null category and blank postal code mean those radar filters are off.
     */
    private val radarCategoryFilter = MutableStateFlow<ServiceCategory?>(null)
    private val radarEmergencyOnly = MutableStateFlow(false)
    private val radarPostalCodeFilter = MutableStateFlow("")
    /**
     * Postal code text for the business view's filter, blank when unused.
     */
    private val b2bPostalCodeFilter = MutableStateFlow("")

    // Map selections
    private val _selectedMapPro = MutableStateFlow<ProfessionalEntity?>(null)
    /**
     * Professional picked on the map, null when nothing is selected.
     */
    val selectedMapPro: StateFlow<ProfessionalEntity?> = _selectedMapPro

    private val _selectedMapRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val selectedMapRequest: StateFlow<ServiceRequestEntity?> = _selectedMapRequest

    private val proCoverageRadiusKm = MutableStateFlow(20.0) // subscribed coverage threshold in km

    // B2C marketplace filter states
    private val searchQuery = MutableStateFlow("")
    /**
     * A null category disables the marketplace category filter.
     */
    private val selectedCategoryFilter = MutableStateFlow<ServiceCategory?>(null)
    private val onlyPremiumFilter = MutableStateFlow(false)
    private val onlyFavoritesFilter = MutableStateFlow(false)
    private val maxDistanceFilter = MutableStateFlow(100.0) // Max distance threshold in km
    /**
     * Sort order of the marketplace list, starting with the combined score.
     */
    private val proSortMode = MutableStateFlow(ProSortMode.BEST_MATCH)

    /**
     * Re-queries favorites whenever the account changes, and flatMapLatest drops the previous
     * account's query. When signed out it asks with an empty client id.
     */
    val favorites: StateFlow<List<ClientFavoriteEntity>> = currentAccount.flatMapLatest { account ->
        val clientId = account?.uid ?: ""
        repository.getClientFavorites(clientId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Set of favorited professional ids, so the favorites-only filter is a set membership test.
     */
    val favoriteProIds: StateFlow<Set<String>> = favorites.map { favList ->
        favList.map { it.professionalUid }.toSet()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Database List flows
    val allProfessionals: StateFlow<List<ProfessionalEntity>> = combine(
        repository.getAllProfessionals(),
        currentAccount
    ) { professionals, account ->
        // The signed-in account counts as the cloud user only while cloud sync runs for it
        val cloudUser = account?.takeIf { it.uid == activeCloudSyncUid }
        // The catalog id counts only for a synced account, while uid and case-insensitive email
        // matches count for any signed-in account.
        val cloudProfessionalId = cloudUser?.professionalCatalogId
        val sessionUid = account?.uid
        val sessionEmail = account?.email
        professionals.map { professional ->
            val isOwnProfile = professional.id == cloudProfessionalId ||
                (!sessionUid.isNullOrBlank() && professional.id == sessionUid) ||
                (!sessionEmail.isNullOrBlank() && professional.email.equals(sessionEmail, true))
            // Access metadata from the account is applied only when there is an active cloud user.
            // A uid or email match with no sync running leaves the entry unchanged.
            if (isOwnProfile && cloudUser != null && sessionUid == cloudUser.uid) {
                professional.applyAccessMetadata(cloudUser)
            } else professional
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Nine sources exceed the typed combine overloads, so the lambda receives an array and casts
     * by index. Adding or reordering a source means changing every index below.
     */
    val filteredProfessionals: StateFlow<List<ProfessionalEntity>> = combine(
        allProfessionals,
        searchQuery,
        selectedCategoryFilter,
        onlyPremiumFilter,
        onlyFavoritesFilter,
        favoriteProIds,
        _userLocation,
        proSortMode,
        currentAccount
    ) { array ->
        val pros = array[0] as List<ProfessionalEntity>
        val query = array[1] as String
        val cat = array[2] as ServiceCategory?
        val premium = array[3] as Boolean
        val favOnly = array[4] as Boolean
        val favIds = array[5] as Set<String>
        val loc = array[6] as UserLocation?
        val sortMode = array[7] as ProSortMode
        // The account counts as a cloud user only while its uid is the synced one. That user's
        // catalog profile then passes the premium check and sits at distance zero.
        val activeCloudUser = (array[8] as UserAccountEntity?)?.takeIf { it.uid == activeCloudSyncUid }
        
        pros.filter { pro ->
            // Soft text filter
            val isOwnDemoProfile = activeCloudUser?.professionalCatalogId == pro.id
            val matchesText = query.isBlank() ||
                    pro.businessName.contains(query, true) ||
                    pro.category.displayName.contains(query, true) ||
                    pro.serviceCoverage.contains(query, true)

            // Strict ServiceCategory categorical filter
            val matchesCategory = cat == null || pro.category == cat

            // Premium check
            val matchesPremium = !premium || pro.isPremium || isOwnDemoProfile

            // Favorite check
            val matchesFav = !favOnly || pro.id in favIds

            // Distance check against the max distance filter (km)
            val distanceKm = if (isOwnDemoProfile) 0.0 else if (loc != null) UserLocation.calculateDistanceKm(
                loc.latitude, loc.longitude,
                pro.latitude, pro.longitude
            ) else Double.MAX_VALUE

            // With no saved location every other profile gets Double.MAX_VALUE and fails this
            // check, so only the own profile remains. Example: with a 100 km limit, a pro 12.3 km
            // away passes and one 140 km away fails. The limit is read from the filter's value at
            // the time of emission.
            val matchesDistance = distanceKm <= maxDistanceFilter.value

            matchesText && matchesCategory && matchesPremium && matchesFav && matchesDistance
        }.sortedWith(
            when (sortMode) {
                // Nearest first, with the own profile at 0.0 leading. sortedWith is stable, so
                // without a location the other profiles keep their incoming order.
                ProSortMode.CLOSEST -> compareBy { pro ->
                    if (activeCloudUser?.professionalCatalogId == pro.id) 0.0
                    else if (loc != null) UserLocation.calculateDistanceKm(loc.latitude, loc.longitude, pro.latitude, pro.longitude)
                    else Double.MAX_VALUE
                }
                // Ties on average rating are broken by the higher reputation score.
                ProSortMode.HIGH_RATED -> compareByDescending<ProfessionalEntity> { it.averageRating }
                    .thenByDescending { it.reputationScore }
                // Highest combined score first.
                ProSortMode.BEST_MATCH -> compareByDescending<ProfessionalEntity> {
                    val distanceKm = if (activeCloudUser?.professionalCatalogId == it.id) 0.0
                    else if (loc != null) UserLocation.calculateDistanceKm(loc.latitude, loc.longitude, it.latitude, it.longitude)
                    else Double.MAX_VALUE
                    // Example: rating 4.5, reputation 80, 1 km away gives 4.5 + 4.0 + 0.5 = 9.0.
                    // The distance term stays between 0 and 1, with 1.0 for the own profile, so it
                    // mostly separates pros whose ratings are close. With no location it is close
                    // to zero.
                    it.averageRating + it.reputationScore / 20.0 + (1.0 / (1.0 + distanceKm))
                }
            }
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Database Geospatial Radar Filters
    private val baseProsInRadar: StateFlow<List<ProfessionalEntity>> = combine(
        allProfessionals,
        _userLocation,
        radarRadiusKm,
        radarCategoryFilter,
        radarEmergencyOnly,
        currentAccount
    ) { array ->
        val pros = array[0] as List<ProfessionalEntity>
        // Indexes follow the six sources in the order they are listed above.
        val loc = array[1] as UserLocation?
        val radius = array[2] as Double
        val cat = array[3] as ServiceCategory?
        val emergencyOnly = array[4] as Boolean
        // Same cloud user rule as the marketplace list.
        val activeCloudUser = (array[5] as UserAccountEntity?)?.takeIf { it.uid == activeCloudSyncUid }

        pros.filter { pro ->
            val isOwnDemoProfile = activeCloudUser?.professionalCatalogId == pro.id
            val matchesCategory = cat == null || pro.category == cat
            // The own catalog profile passes even without 24h emergency cover.
            val matchesEmergency = !emergencyOnly || pro.isEmergency24h || isOwnDemoProfile
            matchesCategory && matchesEmergency
        }.filter { pro ->
            val isOwnDemoProfile = activeCloudUser?.professionalCatalogId == pro.id
            // The own profile always stays inside the radar, whatever the radius or location.
            if (isOwnDemoProfile) true
            else {
                // Without a location, every profile other than the user's own is dropped from the
                // radar.
                val activeLoc = loc ?: return@filter false
                val distanceKm = UserLocation.calculateDistanceKm(activeLoc.latitude, activeLoc.longitude, pro.latitude, pro.longitude)
                // Example: with radius 10.0, a pro 9.8 km away stays and one 10.2 km away is
                // dropped.
                distanceKm <= radius
            }
        }.sortedBy { pro ->
            val isOwnDemoProfile = activeCloudUser?.professionalCatalogId == pro.id
            // The own profile sorts first at 0.0, and the rest ascend by distance.
            if (isOwnDemoProfile) 0.0
            else {
                val activeLoc = loc
                if (activeLoc != null) UserLocation.calculateDistanceKm(activeLoc.latitude, activeLoc.longitude, pro.latitude, pro.longitude)
                else Double.MAX_VALUE
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Flattens every radar pro's postal codes, trims them, drops blanks, removes duplicates and
     * sorts them as strings. Example: [" 08002", ""] and ["08001", "08002"] give ["08001",
     * "08002"].
     */
    val allRadarProPostalCodes: StateFlow<List<String>> = baseProsInRadar
        .map { pros -> pros.flatMap { it.postalCodesList }.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The postal filter is a case-insensitive substring test on serviceCoverage, so "080" keeps a
     * pro covering "08001". A blank filter keeps everyone.
     */
    val prosInRadar: StateFlow<List<ProfessionalEntity>> = combine(
        baseProsInRadar,
        radarPostalCodeFilter
    ) { pros, postalCode ->
        pros.filter { pro ->
            postalCode.isBlank() || pro.serviceCoverage.contains(postalCode, ignoreCase = true)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Nearest three 24h professionals by distance from the user's location
    private val nearestActive24hPros: StateFlow<List<ProfessionalEntity>> = combine(
        allProfessionals,
        _userLocation
    ) { pros, location ->
        pros.filter { it.isEmergency24h }
            .sortedBy { pro ->
                location?.let { UserLocation.calculateDistanceKm(it.latitude, it.longitude, pro.latitude, pro.longitude) }
                    ?: Double.MAX_VALUE
            }
            .take(3)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * One cluster of items sharing a postal code, with its display label. It is generic, so both
     * professionals and request-distance pairs use the same shape.
     */
    data class PostalCodeClusterGroup<T>(
        val postalCode: String,
        val label: String,
        val items: List<T>
    )

    // Radar professionals grouped by primary postal code
    private val groupedProsInRadar: StateFlow<List<PostalCodeClusterGroup<ProfessionalEntity>>> = prosInRadar
        .map { pros ->
            pros
                .groupBy { pro -> pro.primaryPostalCode }
                .map { (postalCode, items) ->
                    PostalCodeClusterGroup(
                        postalCode = postalCode,
                        label = "Código postal $postalCode",
                        items = items.sortedBy { it.businessName.lowercase(Locale.getDefault()) }
                    )
                }
                .sortedBy { it.postalCode }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Merges local rows with live remote requests. distinctBy keeps the first copy of each id, so
     * a local row wins over a remote one with the same id. The account is combined only to force a
     * recompute on sign-in changes; its value is unused. The result is newest first.
     */
    val allRequests: StateFlow<List<ServiceRequestEntity>> = combine(
        repository.getAllRequests(),
        currentAccount,
        firestorePlatformSync.liveRequests
    ) { localRequests, _, firestoreRequests ->
        (localRequests + firestoreRequests)
            .distinctBy { it.id }
            .sortedByDescending { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Calculate live request distances (Haversine geospatial search engine)
    val requestsWithDistance: StateFlow<List<Pair<ServiceRequestEntity, Double>>> = combine(
        allRequests,
        _userLocation
    ) { requestsList, loc ->
        requestsList.map { req ->
            val dist = if (loc != null) {
                // Without a location, every request gets Double.MAX_VALUE.
                UserLocation.calculateDistanceKm(loc.latitude, loc.longitude, req.latitude, req.longitude)
            } else Double.MAX_VALUE
            // Pairs are then sorted nearest first. sortedBy is stable, so equal distances keep the
            // newest-first order, and that includes every request when no location is set.
            req to dist
        }.sortedBy { it.second }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Distinct non-blank primary postal codes of all requests, sorted as strings.
     */
    val allRequestPostalCodes: StateFlow<List<String>> = allRequests
        .map { requests -> requests.map { it.primaryPostalCode }.filter { it.isNotBlank() }.distinct().sorted() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Five sources go through the array overload, so indexes must follow the argument order.
     */
    val filteredRequestsWithDistance: StateFlow<List<Pair<ServiceRequestEntity, Double>>> = combine(
        requestsWithDistance,
        currentAccount,
        radarCategoryFilter,
        radarEmergencyOnly,
        radarPostalCodeFilter
    ) { array ->
        val reqs = array[0] as List<Pair<ServiceRequestEntity, Double>>
        val account = array[1] as UserAccountEntity?
        val cat = array[2] as ServiceCategory?
        val emergencyOnly = array[3] as Boolean
        // The postal code filter text, with a blank value meaning no postal filtering.
        val postalCodeFilter = array[4] as String

        // Local filters come first: category, EMERGENCY urgency only when that toggle is on, and a
        // case-insensitive substring match on postalCode.
        val filteredByLocalFilters = reqs.filter { pair ->
            val req = pair.first
            val matchesCategory = cat == null || req.category == cat
            val matchesEmergency = !emergencyOnly || req.urgency == UrgencyLevel.EMERGENCY
            val matchesPostalCode = postalCodeFilter.isBlank() || req.postalCode.contains(postalCodeFilter, ignoreCase = true)
            matchesCategory && matchesEmergency && matchesPostalCode
        }

        val email = account?.email ?: ""
        // Role scoping: a professional sees requests flagged isZombie plus those accepted under
        // their email, compared case-insensitively. A client sees only requests carrying their
        // email. Admins and signed-out users get an empty list.
        if (account?.role == UserRole.PROFESSIONAL) {
            filteredByLocalFilters.filter { req -> req.first.isZombie || req.first.acceptedProfessionalEmail?.equals(email, ignoreCase = true) == true }
        } else if (account?.role == UserRole.CLIENT) {
            filteredByLocalFilters.filter { req -> req.first.clientEmail.equals(email, ignoreCase = true) }
        } else emptyList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Groups the role-scoped pairs by primary postal code. Items in each group keep their
     * nearest-first order, and groups are ordered by postal code string.
     */
    private val groupedRequestsByPostalCode: StateFlow<List<PostalCodeClusterGroup<Pair<ServiceRequestEntity, Double>>>> = filteredRequestsWithDistance
        .map { requests ->
            requests
                .groupBy { pair -> pair.first.primaryPostalCode }
                .map { (postalCode, items) ->
                    PostalCodeClusterGroup(
                        postalCode = postalCode,
                        label = "Código postal $postalCode",
                        items = items
                    )
                }
                .sortedBy { it.postalCode }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allQuotes: StateFlow<List<QuoteEntity>> = repository.getAllQuotes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Settings of the signed-in professional
    private val proSettings: StateFlow<ProSettingsEntity?> = combine(
        repository.getAllProSettings(),
        currentRole,
        currentAccount
    ) { settingsList, role, account ->
        if (role == UserRole.PROFESSIONAL && account != null) {
            // Only a signed-in professional gets settings, taken from the first row whose
            // professionalUid equals the account uid.
            settingsList.find { it.professionalUid == account.uid }
        } else null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * No settings row reads as AVAILABLE.
     */
    val proAvailabilityStatus: StateFlow<ProAvailabilityStatus> = proSettings.map { settings ->
        settings?.availabilityStatus ?: ProAvailabilityStatus.AVAILABLE
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ProAvailabilityStatus.AVAILABLE)

    /**
     * Non-professionals are never locked. A professional whose uid matches no catalog id counts as
     * locked.
     */
    val isProSubscriptionLocked: StateFlow<Boolean> = combine(
        currentAccount,
        allProfessionals
    ) { account, pros ->
        if (account?.role == UserRole.PROFESSIONAL) {
            val pro = pros.find { it.id == account.uid }
            pro?.isSubscriptionLocked ?: true // Locked when no professional profile is found
        } else false
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Currently viewing professional's full-screen profile sheet
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    val selectedPro: StateFlow<ProfessionalEntity?> = _selectedPro

    // Overlay visibility state
    private val _showEditProProfileDialog = MutableStateFlow(false)
    val showEditProProfileDialog: StateFlow<Boolean> = _showEditProProfileDialog

    // Real-time notifications
    val activeNotifications: StateFlow<List<AppNotificationEntity>> = combine(
        currentAccount,
        allProfessionals,
        repository.getAllNotifications()
    ) { account, pros, _ ->
        if (account != null) {
            // The catalog id comes from the account only while it is being synced; otherwise the
            // repository's demo professional id is used. When signed out, the lookup uses the
            // repository's sync uid and calls ensureSessionUid when that is null.
            val cloudUser = account.takeIf { it.uid == activeCloudSyncUid }
            // Impersonation means a professional account whose uid equals that catalog or demo id.
            val isImpersonatingDemo = account.role == UserRole.PROFESSIONAL && 
                                     account.uid == (cloudUser?.professionalCatalogId ?: repository.currentDemoProfessionalId)

            // The notifications flow's own value is ignored. It only triggers a fresh synchronous
            // lookup for the resolved uid each time the notification table changes.
            if (!isImpersonatingDemo) {
                // Notifications of the signed-in account
                repository.getNotificationsForUser(account.uid)
            } else {
                // Resolve the user identity for the impersonated active role
                val pro = pros.find { it.id == repository.currentDemoProfessionalId }
                // Falls back to the account's own uid when the demo professional is not in the
                // list.
                val targetUid = pro?.uid ?: account.uid
                repository.getNotificationsForUser(targetUid)
            }
        } else repository.getNotificationsForUser(repository.currentSyncUid ?: repository.ensureSessionUid())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Counts entries of the resolved list that are not yet read.
     */
    val unreadNotificationCount: StateFlow<Int> = activeNotifications.map { list -> list.count { !it.isRead } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _showNotificationCenterDialog = MutableStateFlow(false)
    val showNotificationCenterDialog: StateFlow<Boolean> = _showNotificationCenterDialog

    // Before/After projects
    val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>> = repository.getAllBeforeAfterProjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _showAddBeforeAfterProjectDialog = MutableStateFlow(false)
    val showAddBeforeAfterProjectDialog: StateFlow<Boolean> = _showAddBeforeAfterProjectDialog

    // Quotes targeted by the escrow, signature, dispute, defense and warranty dialogs
    private val _escrowTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val escrowTargetQuote: StateFlow<QuoteEntity?> = _escrowTargetQuote

    private val _signatureTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val signatureTargetQuote: StateFlow<QuoteEntity?> = _signatureTargetQuote

    private val _showProKycDialog = MutableStateFlow(false)
    val showProKycDialog: StateFlow<Boolean> = _showProKycDialog

    private val _disputeTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val disputeTargetQuote: StateFlow<QuoteEntity?> = _disputeTargetQuote

    private val _proDefenseTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val proDefenseTargetQuote: StateFlow<QuoteEntity?> = _proDefenseTargetQuote

    private val _warrantyTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val warrantyTargetQuote: StateFlow<QuoteEntity?> = _warrantyTargetQuote

    private val _warrantyClaimTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val warrantyClaimTargetQuote: StateFlow<QuoteEntity?> = _warrantyClaimTargetQuote

    /**
     * The language code is "es" when missing or stored as null.
     */
    private val _appLanguage = MutableStateFlow(authPrefs.getString("app_language", "es") ?: "es")
    val appLanguage: StateFlow<String> = _appLanguage

    private val _showCalloutFeeDialog = MutableStateFlow(false)
    val showCalloutFeeDialog: StateFlow<Boolean> = _showCalloutFeeDialog

    // Fiscal tax selection for quotes and invoices
    private val _selectedFiscalTaxType = MutableStateFlow("IVA")
    val selectedFiscalTaxType: StateFlow<String> = _selectedFiscalTaxType
    /**
     * Tax type starts as "IVA" with rate 21.0 and IRPF rate 15.0, and these values hold until a
     * selection changes them.
     */
    private val _selectedFiscalTaxRate = MutableStateFlow(21.0)
    val selectedFiscalTaxRate: StateFlow<Double> = _selectedFiscalTaxRate
    private val _selectedFiscalIrpfRate = MutableStateFlow(15.0)
    val selectedFiscalIrpfRate: StateFlow<Double> = _selectedFiscalIrpfRate

    // Create request sheet and its media
    private val _showCreateRequestSheet = MutableStateFlow(false)
    val showCreateRequestSheet: StateFlow<Boolean> = _showCreateRequestSheet
    /**
     * Media URIs attached to the request draft, starting empty.
     */
    private val _requestMediaUris = MutableStateFlow<List<String>>(emptyList())
    val requestMediaUris: StateFlow<List<String>> = _requestMediaUris
    private val _previewMediaUrl = MutableStateFlow<String?>(null)
    val previewMediaUrl: StateFlow<String?> = _previewMediaUrl

    private val _jobCompletionTargetQuote = MutableStateFlow<QuoteEntity?>(null)
    val jobCompletionTargetQuote: StateFlow<QuoteEntity?> = _jobCompletionTargetQuote

    // Draft of the service request being created
    private var requestTitle: String = ""
    /**
     * Declared lateinit, so reading category or urgency before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestCategory: ServiceCategory
    private var requestDescription: String = ""
    private lateinit var requestUrgency: UrgencyLevel
    private var requestAddress: String = ""
    private var requestPostalCode: String = ""
    private var requestBudget: String = ""
    private var requestClientName: String = ""

    private val _quoteTargetRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val quoteTargetRequest: StateFlow<ServiceRequestEntity?> = _quoteTargetRequest

    // SoluAI Chat states
    private val _chatMessages = MutableStateFlow<List<SoluAIChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<SoluAIChatMessage>> = _chatMessages

    /**
     * Starts Idle, before any AI request has been made.
     */
    private val _aiChatState = MutableStateFlow<SoluBotUiState>(SoluBotUiState.Idle)
    val aiChatState: StateFlow<SoluBotUiState> = _aiChatState

    // Image attached to the next AI chat message
    private val _pendingAiImageUri = MutableStateFlow<String?>(null)
    val pendingAiImageUri: StateFlow<String?> = _pendingAiImageUri

    /**
     * Loaded once at construction as a plain list, not a flow, so later repository changes do not
     * reach it.
     */
    private val preventiveReminders: List<PreventiveMaintenanceReminder> = repository.getPreventiveMaintenanceReminders()

    // Direct In-App Chat Messages states
    val allDirectMessages: StateFlow<List<DirectChatMessageEntity>> = repository.getAllDirectMessages()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _activeConversation = MutableStateFlow<DirectConversationInfo?>(null)
    val activeConversation: StateFlow<DirectConversationInfo?> = _activeConversation

    val activeChatMessages: StateFlow<List<DirectChatMessageEntity>> = combine(
        allDirectMessages,
        _activeConversation
    ) { array ->
        val messages = array[0] as List<DirectChatMessageEntity>
        // Indexes follow the two sources above. A message belongs to the open conversation when
        // its id matches or when the professional's name is its sender or receiver. Results are
        // oldest first, and no open conversation gives an empty list.
        val conv = array[1] as DirectConversationInfo?
        if (conv == null) emptyList()
        else messages.filter { msg ->
            val matchesConv = (msg.conversationId == conv.conversationId) ||
                    (msg.senderName == conv.professionalName || msg.receiverName == conv.professionalName)
            matchesConv
        }.sortedBy { msg -> msg.timestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Groups messages by senderPerspective for professionals and by receiverName for every other
     * role. Each group becomes one summary built from its latest message, and summaries are sorted
     * newest first.
     */
    val conversationsList: StateFlow<List<ConversationSummary>> = combine(
        allDirectMessages,
        currentRole
    ) { messages, role ->
        val grouped = messages.groupBy { msg ->
            val isPro = role == UserRole.PROFESSIONAL
            if (isPro) msg.senderPerspective else msg.receiverName
        }

        grouped.map { (key, list) ->
            val latest = list.maxByOrNull { it.timestamp }!!
            // Unread counts messages in the group that are neither system messages nor delivered.
            val unread = list.count { msg ->
                val isTarget = if (role == UserRole.PROFESSIONAL) msg.senderPerspective == key else msg.receiverName == key
                isTarget && msg.isSystem.not() && !msg.isDelivered
            }
            // The premium flag comes from the latest message only.
            ConversationSummary(
                professionalName = key,
                lastMessage = latest.text,
                lastTimestamp = latest.timestamp,
                unreadCount = unread,
                isPremium = latest.proIsPremium
            )
        }.sortedByDescending { item -> item.lastTimestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Role context state for chat perspectives
    private val _chatSenderPerspective = MutableStateFlow("Residente Demo")
    /**
     * Perspective and languages start at these values. Each setter below updates the flow and also
     * persists the value through the repository's chat preferences.
     */
    val chatSenderPerspective: StateFlow<String> = _chatSenderPerspective
    private val _chatSenderLanguage = MutableStateFlow(ChatLanguage.SPANISH)
    val chatSenderLanguage: StateFlow<ChatLanguage> = _chatSenderLanguage
    private val _chatTargetLanguage = MutableStateFlow(ChatLanguage.SPANISH)
    val chatTargetLanguage: StateFlow<ChatLanguage> = _chatTargetLanguage
    private val _isAutoTranslateEnabled = MutableStateFlow(true)
    val isAutoTranslateEnabled: StateFlow<Boolean> = _isAutoTranslateEnabled
    private val _translatedMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    val translatedMessages: StateFlow<Map<String, String>> = _translatedMessages
    private var translationRefinementJob: Job? = null

    fun setChatSenderPerspective(perspective: String) {
        _chatSenderPerspective.value = perspective
        repository.chatPrefs.saveChatSenderPerspective(perspective)
    }

    /**
     * The two language setters persist the enum's code, not its name.
     */
    fun setChatSenderLanguage(language: ChatLanguage) {
        _chatSenderLanguage.value = language
        repository.chatPrefs.saveChatSenderLanguage(language.code)
    }

    fun setChatTargetLanguage(language: ChatLanguage) {
        _chatTargetLanguage.value = language
        repository.chatPrefs.saveChatTargetLanguage(language.code)
    }

    /**
     * Opened on first access rather than during construction.
     */
    private val quoteTemplatePrefs by lazy {
        getApplication<Application>().getSharedPreferences("soluhogar_quote_template_prefs", Context.MODE_PRIVATE)
    }
    private val _quoteTemplates = MutableStateFlow<List<QuoteTemplate>>(emptyList())
    val quoteTemplates: StateFlow<List<QuoteTemplate>> = _quoteTemplates
    private val _selectedTemplateForQuote = MutableStateFlow<QuoteTemplate?>(null)
    val selectedTemplateForQuote: StateFlow<QuoteTemplate?> = _selectedTemplateForQuote

    // SoluTrack Ledger
    val allReviews: StateFlow<List<ReviewEntity>> = repository.getAllReviews()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val allInvoices: StateFlow<List<InvoiceEntity>> = repository.getAllInvoices()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Invoice open in the detail view, null when none is selected.
     */
    private val _selectedInvoice = MutableStateFlow<InvoiceEntity?>(null)
    val selectedInvoice: StateFlow<InvoiceEntity?> = _selectedInvoice

    // Data Privacy state flows
    private val _showDataPrivacyDialog = MutableStateFlow(false)
    val showDataPrivacyDialog: StateFlow<Boolean> = _showDataPrivacyDialog

    /**
     * Each consent is false when it was never stored.
     */
    private val consentGpsRadar = MutableStateFlow(authPrefs.getBoolean("consent_gps_radar", false))
    private val consentContactSharing = MutableStateFlow(authPrefs.getBoolean("consent_contact_sharing", false))
    private val consentDirectMarketing = MutableStateFlow(authPrefs.getBoolean("consent_direct_marketing", false))

    // Super Admin fleet administration flows
    val allAccounts: StateFlow<List<UserAccountEntity>> = repository.getAllAccounts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val planConfigs: StateFlow<List<PlanConfigEntity>> = repository.getAllPlanConfigs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allBackups: StateFlow<List<BackupSnapshotEntity>> = repository.getAllBackups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Audit log rows straight from the repository, for the admin views.
     */
    val allSecurityLogs: StateFlow<List<SecurityAuditLogEntity>> = repository.getAllSecurityLogs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isBackingUp = MutableStateFlow(false)
    val isBackingUp: StateFlow<Boolean> = _isBackingUp

    // SoluAgenda & SoluRecordatorio Core states
    val allAppointments: StateFlow<List<AppointmentEntity>> = repository.getAllAppointments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Signed out gives no appointments. A professional matches on professional email
     * (case-insensitive) or professional id; any other role matches on client email or client id.
     */
    val userAppointments: StateFlow<List<AppointmentEntity>> = combine(
        allAppointments,
        currentAccount
    ) { list, account ->
        if (account == null) {
            emptyList()
        } else if (account.role == UserRole.PROFESSIONAL) {
            list.filter { it.professionalEmail.equals(account.email, ignoreCase = true) || it.professionalId == account.uid }
        } else {
            list.filter { it.clientEmail.equals(account.email, ignoreCase = true) || it.clientId == account.uid }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val approachingReminders: StateFlow<List<AppointmentEntity>> = combine(
        userAppointments,
        currentRole
    ) { list, role ->
        val now = System.currentTimeMillis()
        // Keeps maintenance reminders only when remindersEnabled is set, keeps warranty claims
        // regardless, and requires both to be incomplete. They must also fall due between now and
        // 7 days ahead (604,800,000 ms). Example: due in 3 days is kept; due yesterday or in 8
        // days is dropped. now is taken when an upstream emits.
        list.filter { appt ->
            (appt.type == AppointmentType.MAINTENANCE_REMINDER || appt.type == AppointmentType.WARRANTY_CLAIM) &&
                    (appt.remindersEnabled || appt.type == AppointmentType.WARRANTY_CLAIM) &&
                    !appt.isCompleted &&
                    appt.timeMillis >= now &&
                    // Due within the next 7 days
                    (appt.timeMillis - now) <= 7 * 24 * 3600 * 1000L
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedCalendarDate = MutableStateFlow<String?>(null)
    val selectedCalendarDate: StateFlow<String?> = _selectedCalendarDate

    private val _showCalendarDialog = MutableStateFlow(false)
    val showCalendarDialog: StateFlow<Boolean> = _showCalendarDialog

    // Book Appointment Modal states
    private val _showBookAppointmentDialog = MutableStateFlow(false)
    val showBookAppointmentDialog: StateFlow<Boolean> = _showBookAppointmentDialog

    /**
     * Professional and request targeted by the booking dialog. Both stay private to this class.
     */
    private val _appointmentTargetPro = MutableStateFlow<ProfessionalEntity?>(null)
    private val appointmentTargetPro: StateFlow<ProfessionalEntity?> = _appointmentTargetPro

    private val _appointmentTargetRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    private val appointmentTargetRequest: StateFlow<ServiceRequestEntity?> = _appointmentTargetRequest

}
