/*
 * Holds the app's screen state as read-only StateFlows backed by private MutableStateFlows. Most
 * flows start from SharedPreferences or preference managers, read once at construction. Others are
 * derived by combining repository flows from the local database with the user location, postal
 * code, filters and the demo-mode flag. Those derived lists are recomputed on Dispatchers.Default
 * and shared with WhileSubscribed(5000). Kotlin runs the property initializers in textual order, so
 * each flow exists before a later combine reads it. The init block then registers offline
 * listeners, starts IO coroutines that seed data and restore the stored session, and follows the
 * remote broadcast and maintenance-lock documents. User actions run in viewModelScope: they write
 * through the repository, then queue an offline action or start a cloud follow-up, and report back
 * through onResult callbacks with a success flag and a Spanish message.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.background.NotificationDispatcher
import com.example.background.SoluhogarBackgroundEngine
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
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ChatLanguage
import com.example.data.model.ConversationSummary
import com.example.data.model.DiagnosticResult
import com.example.data.model.DirectConversationInfo
import com.example.data.model.FiscalTaxCatalog
import com.example.data.model.FiscalTaxRegime
import com.example.data.model.PlanFeature
import com.example.data.model.PreventiveMaintenanceCatalog
import com.example.data.model.PreventiveMaintenanceReminder
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.SubscriptionTier
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.preferences.AppPreferencesManager
import com.example.data.preferences.StoredUserSession
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.ExternalIntegrationsStatus
import com.example.data.remote.ExternalServiceConnectors
import com.example.data.remote.FirestorePlatformSync
import com.example.data.remote.FirestoreSocialSync
import com.example.data.remote.SoluBotAiService
import com.example.data.remote.SoluBotUiState
import com.example.data.repository.SoluhogarRepository
import com.example.data.security.CybersecurityEngine
import com.example.data.translation.ChatTranslationService
import com.example.data.verification.ClientAutoVerificationEngine
import com.example.ui.auth.SocialAuthProfile
import com.example.ui.localization.AppLocalization
import com.example.ui.theme.AppCornerStyle
import com.example.ui.theme.AppFontStyle
import com.example.ui.theme.AppThemePalette
import com.example.ui.theme.AppVisualDensity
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
import com.example.util.SystemNotificationHelper
import com.example.util.UpdateInstallResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * Built from the Application, so it can open preferences and the repository without an Activity.
 * Every flow here lives as long as the ViewModel, and every derived flow is tied to
 * viewModelScope, so its upstream collection and the init coroutines stop when the model is
 * cleared. The class opts into experimental coroutine APIs (flatMapLatest), so no single call needs
 * its own annotation.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One repository instance, handed to the cloud and social sync helpers below, so all of them
     * read and write the same local data.
     */
    val repository = SoluhogarRepository(application)
    /**
     * Private preferences file behind demo mode, the remembered email, app language and the fiscal
     * type and rates. Each flow below reads its start value from this file once.
     */
    internal val authPrefs: SharedPreferences = application.getSharedPreferences("soluhogar_auth_prefs", Context.MODE_PRIVATE)

    // ─── Códigos de Recuperación Activos ──────
    val activeRecoveryCodes = mutableMapOf<String, RecoveryEmailDispatch>()

    val cloudSyncRepository = CloudSyncRepository(application, repository)
    internal val firestoreSocialSync = FirestoreSocialSync(application, repository)
    internal val firestorePlatformSync = FirestorePlatformSync(application)

    internal val soluBotAiService = SoluBotAiService()

    /**
     * Uid whose cloud sync jobs are running, or null. It is set before the jobs launch and cleared
     * together with cloudSyncJobs when sync stops, so a null value goes with an empty job list.
     */
    private var activeCloudSyncUid: String? = null
    /**
     * Kept so that a new inference can cancel the one still running; the next two fields hold the
     * cleaned input of the last sent message for retryLastAiMessage. onCleared cancels it too.
     */
    private var aiJob: Job? = null
    private var lastAiImageUri: String? = null
    private var lastAiPromptText: String? = null
    /**
     * Holds the single background refinement started by refreshActiveTranslations, so a newer
     * refresh or turning auto-translate off can cancel it.
     */
    private var translationRefinementJob: Job? = null

    /**
     * Marked volatile so that writes made from one thread are seen by readers on other threads;
     * persistActiveSession, switchRole and logout set it to true.
     */
    @Volatile
    internal var hasExplicitSessionAction = false
    /**
     * Set to true by the manual centring methods, and never cleared by them. While it is true,
     * centerHyperlocalOnPostalCodeIfInactive leaves the location alone. A live GPS refresh
     * replaces the location but does not touch this flag; logout clears it.
     */
    private var hasManualLocationAnchor = false
    /**
     * Guard that lets the automatic update check run once per view model instance unless a caller
     * forces it.
     */
    private var autoUpdateCheckStarted = false
    /**
     * Version code of the last release this view model started installing; it is written before
     * each launch and never cleared, so it only matters together with _isAutoUpdating.
     */
    private var autoInstallInFlightVersionCode: Long? = null

    // Keeps only the digits of a recovery code, at most five
    private fun normalizeRecoveryCode(code: String): String = code.trim().filter { it.isDigit() }.take(5)

    /**
     * Starts cloud sync for a non-admin account and does nothing more for the same uid. An admin
     * account never syncs: any running jobs are stopped and nothing starts. Moving from uid A to
     * uid B stops A's jobs before B is recorded, so jobs for only one account are held at a time.
     */
    private fun startCloudSyncForCurrentUser(account: UserAccountEntity) {
        if (account.role == "ADMIN") {
            stopCloudSyncIfNeeded()
            return
        }

        if (activeCloudSyncUid == account.id) return

        // Must run before the uid is overwritten, because it clears both activeCloudSyncUid and
        // the job list. Skipping it would leave the previous account's jobs running without a
        // reference.
        stopCloudSyncIfNeeded()
        activeCloudSyncUid = account.id

        // Replaces the job list with the repository's sync jobs. The social sync result is
        // appended next, so one later stop call hands every job of this session back together.
        cloudSyncJobs = cloudSyncRepository.startUserCloudSync(
            uid = account.id,
            role = account.role
        )
        firestoreSocialSync.start(account.id).let { cloudSyncJobs = cloudSyncJobs + it }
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

    // ─── Legal & Fiscal Configuration ───────────────────────────────
    internal val _legalCompanyConfig = MutableStateFlow(LegalConfigManager.loadConfig(application))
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
    val activePopupBroadcast: StateFlow<AdminBroadcastMessage?> = combine(_adminBroadcastMessage, _dismissedBroadcastId, ActivePopupBroadcastFilter()::invoke)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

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
    val _pendingGatewayCheckoutUrl = MutableStateFlow<String?>(null)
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

    /** Listener de cambios en la cola offline — actualiza los flows reactivos */
    private val offlineListener = {
        _isDeviceOffline.value = OfflineSyncManager.isOffline()
        _pendingOfflineCount.value = OfflineSyncManager.getPendingCount()
    }

    /** Listener de auto-sincronización — recibe la cantidad de acciones sincronizadas */
    private val autoSyncListener: (Int) -> Unit = { syncedCount: Int ->
        viewModelScope.launch {
            // Runs inside viewModelScope, so this sync is cancelled when the view model is
            // cleared.
            notifyAutoSyncCompleted(this@MainViewModel, syncedCount)
        }
    }

    /** Listener de replay — procesa y sincroniza las acciones en cola */
    private val offlineReplayListener = { actions: List<QueuedOfflineAction> ->
        replayQueuedOfflineActions(actions)
    }

    // ─── Sesión y Rol Activos ───────────────────────────────
    internal val _currentRole = MutableStateFlow(UserRole.B2C_CLIENT)
    /**
     * Every session starts as a B2C client. Notifications and appointments are filtered by this
     * role.
     */
    val currentRole: StateFlow<UserRole> = _currentRole.asStateFlow()

    internal val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Null while logged out and until the restore coroutine in init finds the stored account.
     */
    val currentAccount: StateFlow<UserAccountEntity?> = _currentAccount.asStateFlow()

    // True while a stored session is still being restored
    internal val _isRestoringSession = MutableStateFlow(AppPreferencesManager.loadActiveSession(application) != null)
    /**
     * Starts true only if a stored session exists. The restore coroutine sets it to false after
     * the lookup, whether or not the account was found, so the UI never waits forever.
     */
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession.asStateFlow()

    /**
     * True for a director session (isDirectorAdminSession). Eagerly starts at construction with
     * false, so the value is correct even before any collector subscribes.
     */
    val isAdminLoggedIn: StateFlow<Boolean> = DirectorAdminSessionFlow(_currentAccount, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _showAccountAuthDialog = MutableStateFlow(false)
    val showAccountAuthDialog: StateFlow<Boolean> = _showAccountAuthDialog.asStateFlow()

    internal val _socialPrefill = MutableStateFlow<SocialRegistrationPrefill?>(null)
    val socialPrefill: StateFlow<SocialRegistrationPrefill?> = _socialPrefill.asStateFlow()

    /**
     * The same preference key also decides, in init, whether pilot quote templates are added.
     * While true, the professional lists are projected near the user's location and requests skip
     * the coverage-radius filter.
     */
    internal val _isDemoModeEnabled = MutableStateFlow(authPrefs.getBoolean("demo_mode_enabled", false))
    val isDemoModeEnabled: StateFlow<Boolean> = _isDemoModeEnabled.asStateFlow()

    // ─── Actualizaciones de la App ──────────────────────────
    private val _showAppUpdateDialog = MutableStateFlow(false)
    val showAppUpdateDialog: StateFlow<Boolean> = _showAppUpdateDialog.asStateFlow()

    /**
     * Loaded once. Only the auto-install flag and the custom manifest URL are taken from it.
     */
    private val initialUpdateSettings: AutoUpdateSettings = AppUpdateManager.loadAutoUpdateSettings(application)

    internal val _autoInstallUpdatesEnabled = MutableStateFlow(initialUpdateSettings.autoInstallOnDetect)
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
    internal val _appShareConfig = MutableStateFlow(AppShareManager.loadConfig(application))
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
    internal val _platformBankAccount = MutableStateFlow<PlatformBankAccount?>(PlatformBankAccountManager.loadAccount(application))
    /**
     * Loaded from its manager when the model is built, reloaded each time the admin dialog opens,
     * and reset to null after a successful clear.
     */
    val platformBankAccount: StateFlow<PlatformBankAccount?> = _platformBankAccount.asStateFlow()

    private val _showAdminBankAccountDialog = MutableStateFlow(false)

    /**
     * One of the request-form fields. Init sets it to an empty string together with the other form
     * defaults.
     */
    var requestTitle: String

    val showAdminBankAccountDialog: StateFlow<Boolean>

    // Flows below are declared here with their types and assigned in init, in the same order.
    private val _showEmergencySosDialog: MutableStateFlow<Boolean>
    val showEmergencySosDialog: StateFlow<Boolean>
    private val _showOfflineSyncDialog: MutableStateFlow<Boolean>
    val showOfflineSyncDialog: StateFlow<Boolean>
    private val _showFeedbackForumDialog: MutableStateFlow<Boolean>
    val showFeedbackForumDialog: StateFlow<Boolean>
    val allForumPosts: StateFlow<List<ForumPostEntity>>
    val openForumPostsCount: StateFlow<Int>
    private val _showProGamificationDialog: MutableStateFlow<Boolean>
    val showProGamificationDialog: StateFlow<Boolean>

    private val _currentPalette: MutableStateFlow<AppThemePalette>
    val currentPalette: StateFlow<AppThemePalette>
    /**
     * Null means the system setting decides between light and dark.
     */
    private val _isDarkMode: MutableStateFlow<Boolean?>
    val isDarkMode: StateFlow<Boolean?>
    private val _currentFontStyle: MutableStateFlow<AppFontStyle>
    val currentFontStyle: StateFlow<AppFontStyle>
    private val _currentCornerStyle: MutableStateFlow<AppCornerStyle>
    val currentCornerStyle: StateFlow<AppCornerStyle>
    private val _currentVisualDensity: MutableStateFlow<AppVisualDensity>
    val currentVisualDensity: StateFlow<AppVisualDensity>
    private val _showThemeColorPicker: MutableStateFlow<Boolean>
    val showThemeColorPicker: StateFlow<Boolean>
    /**
     * Selected tab indexes for the two home layouts; navigateToHome resets both to 0.
     */
    private val _b2cTab: MutableStateFlow<Int>
    val b2cTab: StateFlow<Int>
    /**
     * Tab index for the pro screens; sendQuoteFromPro sets it to 3 once a quote has been
     * submitted.
     */
    private val _b2bTab: MutableStateFlow<Int>
    val b2bTab: StateFlow<Int>

    // User's live GPS tracking state
    private val _userLocation: MutableStateFlow<UserLocation>
    val userLocation: StateFlow<UserLocation>
    val activeUserPostalCode: StateFlow<String>
    private val _isGpsPermissionGranted: MutableStateFlow<Boolean>
    val isGpsPermissionGranted: StateFlow<Boolean>
    private val _isDeviceLocationEnabled: MutableStateFlow<Boolean>
    val isDeviceLocationEnabled: StateFlow<Boolean>
    private val _gpsStatusMessage: MutableStateFlow<String?>
    val gpsStatusMessage: StateFlow<String?>
    private val _isLocating: MutableStateFlow<Boolean>
    val isLocating: StateFlow<Boolean>

    /**
     * The radar and B2B filters are exposed as the mutable flows themselves, so the UI can both
     * observe and write them. A null category or postal code means that filter is off.
     */
    val radarRadiusKm: MutableStateFlow<Double>
    val radarCategoryFilter: MutableStateFlow<ServiceCategory?>
    val radarEmergencyOnly: MutableStateFlow<Boolean>
    val radarPostalCodeFilter: MutableStateFlow<String?>
    val b2bPostalCodeFilter: MutableStateFlow<String?>

    // Selected map items
    private val _selectedMapPro: MutableStateFlow<ProfessionalEntity?>
    val selectedMapPro: StateFlow<ProfessionalEntity?>
    private val _selectedMapRequest: MutableStateFlow<ServiceRequestEntity?>
    val selectedMapRequest: StateFlow<ServiceRequestEntity?>

    // Professional coverage radius (KM)
    val proCoverageRadiusKm: MutableStateFlow<Double>

    // Filtros Catálogo Profesionales
    private val searchQuery: MutableStateFlow<String>
    /**
     * Null means no category restriction in the catalogue.
     */
    private val selectedCategoryFilter: MutableStateFlow<ServiceCategory?>
    private val onlyPremiumFilter: MutableStateFlow<Boolean>
    private val onlyFavoritesFilter: MutableStateFlow<Boolean>
    /**
     * Kilometres; read together with the current location when the catalogue is filtered.
     */
    private val maxDistanceFilter: MutableStateFlow<Double>
    private val proSortMode: MutableStateFlow<ProSortMode>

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
    private val baseProsInRadar: StateFlow<List<ProfessionalEntity>>
    val allRadarProPostalCodes: StateFlow<List<String>>
    val prosInRadar: StateFlow<List<ProfessionalEntity>>
    val nearestActive24hPros: StateFlow<List<ProfessionalEntity>>
    val groupedProsInRadar: StateFlow<List<PostalCodeClusterGroup<ProfessionalEntity>>>

    // Profesionales: Solicitudes de presupuesto
    /**
     * Merges local rows with live remote requests. distinctBy keeps the first copy of each id, so
     * a local row wins over a remote one with the same id. The account is combined only to force a
     * recompute on sign-in changes; its value is unused. The result is newest first.
     */
    val allRequests: StateFlow<List<ServiceRequestEntity>>
    /**
     * Each request is paired with its distance in km, which the coverage radius is checked
     * against.
     */
    val requestsWithDistance: StateFlow<List<Pair<ServiceRequestEntity, Double>>>
    val allRequestPostalCodes: StateFlow<List<String>>
    /**
     * Derived in init from requestsWithDistance and the B2B postal code filter.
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

    // Currently viewing professional's full-screen profile sheet
    private val _selectedPro: MutableStateFlow<ProfessionalEntity?>
    val selectedPro: StateFlow<ProfessionalEntity?>
    private val _showEditProProfileDialog: MutableStateFlow<Boolean>
    val showEditProProfileDialog: StateFlow<Boolean>

    // Real-time notifications
    val activeNotifications: StateFlow<List<AppNotificationEntity>>
    val unreadNotificationCount: StateFlow<Int>
    private val _showNotificationCenterDialog: MutableStateFlow<Boolean>
    val showNotificationCenterDialog: StateFlow<Boolean>

    // Before/After projects
    val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>>
    private val _showAddBeforeAfterProjectDialog: MutableStateFlow<Boolean>
    val showAddBeforeAfterProjectDialog: StateFlow<Boolean>

    // Quotes targeted by the escrow, signature, dispute, defense and warranty dialogs
    private val _escrowTargetQuote: MutableStateFlow<QuoteEntity?>
    val escrowTargetQuote: StateFlow<QuoteEntity?>
    private val _signatureTargetQuote: MutableStateFlow<QuoteEntity?>
    val signatureTargetQuote: StateFlow<QuoteEntity?>
    private val _showProKycDialog: MutableStateFlow<Boolean>
    val showProKycDialog: StateFlow<Boolean>
    private val _disputeTargetQuote: MutableStateFlow<QuoteEntity?>
    val disputeTargetQuote: StateFlow<QuoteEntity?>
    private val _proDefenseTargetQuote: MutableStateFlow<QuoteEntity?>
    val proDefenseTargetQuote: StateFlow<QuoteEntity?>
    private val _warrantyTargetQuote: MutableStateFlow<QuoteEntity?>
    val warrantyTargetQuote: StateFlow<QuoteEntity?>
    /**
     * A non-null value means the claim dialog is open for that quote; null means it is closed.
     */
    private val _warrantyClaimTargetQuote: MutableStateFlow<QuoteEntity?>
    val warrantyClaimTargetQuote: StateFlow<QuoteEntity?>

    // App language and fiscal selection for quotes and invoices
    internal val _appLanguage: MutableStateFlow<String>
    val appLanguage: StateFlow<String>
    private val _showCalloutFeeDialog: MutableStateFlow<Boolean>
    val showCalloutFeeDialog: StateFlow<Boolean>
    internal val _selectedFiscalTaxType: MutableStateFlow<String>
    val selectedFiscalTaxType: StateFlow<String>
    internal val _selectedFiscalTaxRate: MutableStateFlow<Double>
    val selectedFiscalTaxRate: StateFlow<Double>
    private val _selectedFiscalIrpfRate: MutableStateFlow<Double>
    val selectedFiscalIrpfRate: StateFlow<Double>

    // Create request sheet and its media
    private val _showCreateRequestSheet: MutableStateFlow<Boolean>
    val showCreateRequestSheet: StateFlow<Boolean>
    /**
     * Local image URIs chosen for the request being written; the list is emptied after each
     * successful submit.
     */
    private val _requestMediaUris: MutableStateFlow<List<String>>
    val requestMediaUris: StateFlow<List<String>>
    private val _previewMediaUrl: MutableStateFlow<String?>
    val previewMediaUrl: StateFlow<String?>
    internal val _jobCompletionTargetQuote: MutableStateFlow<QuoteEntity?>
    val jobCompletionTargetQuote: StateFlow<QuoteEntity?>

    /**
     * These are plain fields, not flows, so changing them does not notify collectors. The create
     * request sheet writes them and submitNewRequest reads them as they stand.
     */
    var requestCategory: ServiceCategory
    var requestDescription: String
    var requestUrgency: UrgencyLevel
    var requestAddress: String
    var requestPostalCode: String
    var requestBudget: String
    var requestClientName: String

    private val _quoteTargetRequest: MutableStateFlow<ServiceRequestEntity?>
    val quoteTargetRequest: StateFlow<ServiceRequestEntity?>

    // SoluAI Chat states
    internal val _chatMessages: MutableStateFlow<List<SoluAIChatMessage>>
    val chatMessages: StateFlow<List<SoluAIChatMessage>>
    internal val _aiChatState: MutableStateFlow<SoluBotUiState>
    val aiChatState: StateFlow<SoluBotUiState>
    // Image attached to the next AI chat message
    private val _pendingAiImageUri: MutableStateFlow<String?>
    val pendingAiImageUri: StateFlow<String?>
    val preventiveReminders: List<PreventiveMaintenanceReminder>

    // Direct In-App Chat Messages states
    val allDirectMessages: StateFlow<List<DirectChatMessageEntity>>
    private val _activeConversation: MutableStateFlow<DirectConversationInfo?>
    val activeConversation: StateFlow<DirectConversationInfo?>
    val activeChatMessages: StateFlow<List<DirectChatMessageEntity>>
    /**
     * One summary per conversation, built from its latest message, newest first.
     */
    val conversationsList: StateFlow<List<ConversationSummary>>

    // Role context state for chat perspectives
    /**
     * Any value other than "CLIENT" is handled as the professional side, both when mapping
     * languages and when picking the reply role.
     */
    private val _chatSenderPerspective: MutableStateFlow<String>
    val chatSenderPerspective: StateFlow<String>
    /**
     * This is the client side's language, and `_chatTargetLanguage` is the professional side's.
     */
    private val _chatSenderLanguage: MutableStateFlow<ChatLanguage>
    val chatSenderLanguage: StateFlow<ChatLanguage>
    private val _chatTargetLanguage: MutableStateFlow<ChatLanguage>
    val chatTargetLanguage: StateFlow<ChatLanguage>
    private val _isAutoTranslateEnabled: MutableStateFlow<Boolean>
    val isAutoTranslateEnabled: StateFlow<Boolean>
    // Stores translated representations keyed by message ids
    internal val _translatedMessages: MutableStateFlow<Map<String, String>>
    val translatedMessages: StateFlow<Map<String, String>>

    /**
     * Lazy, so the preferences file is opened only when templates are first read.
     */
    private val quoteTemplatePrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("soluhogar_pro_templates_v1", android.content.Context.MODE_PRIVATE)
    }
    // --- Plantillas de Presupuesto: predefinidas y personalizadas ---
    internal val _quoteTemplates: MutableStateFlow<List<QuoteTemplate>>
    /**
     * This is a read-only view of the list, and add puts new entries at the front.
     */
    val quoteTemplates: StateFlow<List<QuoteTemplate>>
    /**
     * Null means no template is chosen.
     */
    private val _selectedTemplateForQuote: MutableStateFlow<QuoteTemplate?>
    val selectedTemplateForQuote: StateFlow<QuoteTemplate?>

    // SoluTrack Ledger
    val allReviews: StateFlow<List<ReviewEntity>>
    val allInvoices: StateFlow<List<InvoiceEntity>>
    /**
     * Invoice open in the detail view, null when none is selected.
     */
    private val _selectedInvoice: MutableStateFlow<InvoiceEntity?>
    val selectedInvoice: StateFlow<InvoiceEntity?>

    // Data Privacy state flows
    private val _showDataPrivacyDialog: MutableStateFlow<Boolean>
    val showDataPrivacyDialog: StateFlow<Boolean>
    /**
     * Plain mutable flows that the privacy dialog writes and reads directly. The export embeds
     * whatever values these hold at the moment it is called.
     */
    val consentGpsRadar: MutableStateFlow<Boolean>
    val consentContactSharing: MutableStateFlow<Boolean>
    val consentDirectMarketing: MutableStateFlow<Boolean>

    // Super Admin fleet administration flows
    val allAccounts: StateFlow<List<UserAccountEntity>>
    val planConfigs: StateFlow<List<PlanConfigEntity>>
    val allBackups: StateFlow<List<BackupSnapshotEntity>>
    /**
     * Audit log rows straight from the repository, for the admin views.
     */
    val allSecurityLogs: StateFlow<List<SecurityAuditLogEntity>>
    /**
     * Stays true from the start of a snapshot until the repository returns it.
     */
    private val _isBackingUp: MutableStateFlow<Boolean>
    val isBackingUp: StateFlow<Boolean>

    // SoluAgenda & SoluRecordatorio Core states
    val allAppointments: StateFlow<List<AppointmentEntity>>
    val userAppointments: StateFlow<List<AppointmentEntity>>
    val approachingReminders: StateFlow<List<AppointmentEntity>>
    /**
     * The selected day as a date string; scheduling an appointment moves it to that appointment's
     * display date.
     */
    private val _selectedCalendarDate: MutableStateFlow<String>
    val selectedCalendarDate: StateFlow<String>
    private val _showCalendarDialog: MutableStateFlow<Boolean>
    val showCalendarDialog: StateFlow<Boolean>
    // Book Appointment Modal states
    private val _showBookAppointmentDialog: MutableStateFlow<Boolean>
    val showBookAppointmentDialog: StateFlow<Boolean>
    /**
     * Professional and request targeted by the booking dialog; both are reset when it closes.
     */
    private val _appointmentTargetPro: MutableStateFlow<ProfessionalEntity?>
    val appointmentTargetPro: StateFlow<ProfessionalEntity?>
    private val _appointmentTargetRequest: MutableStateFlow<ServiceRequestEntity?>
    val appointmentTargetRequest: StateFlow<ServiceRequestEntity?>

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
                postalCode = "28013"
            )
        )
        // Starts with a fixed fallback location that has an active postal code, so postal-code
        // ordering works before any GPS fix. refreshGpsLocation at the end of init may replace it.
        userLocation = _userLocation.asStateFlow()

        // The active postal code is the location's normalized code, otherwise the account's. The
        // Eagerly initial value matches the fallback location's code.
        activeUserPostalCode = combine(userLocation, currentAccount, ActiveUserPostalCodeResolver()::invoke)
            .stateIn(viewModelScope, SharingStarted.Eagerly, "28013")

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
        radarRadiusKm = MutableStateFlow(10.0) // Radio de búsqueda por defecto de 10 kilómetros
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

        // The signed-in client's favorite entries, re-queried whenever the account changes;
        // flatMapLatest drops the previous account's query. Favorites are keyed by client email,
        // with the same demo email toggleFavorite uses when nobody is signed in.
        favorites = currentAccount.flatMapLatest { account ->
            repository.getClientFavorites(account?.email ?: "cliente@demo.example")
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Reduced to a set of professional ids so the favorites filter checks membership instead
        // of scanning the list.
        favoriteProIds = favorites.map { list ->
            list.map { it.proId }.toSet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

        allProfessionals = repository.getAllProfessionals()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // The typed combine overloads accept at most five flows, so the inputs are packed by the
        // three combiners, then filterProfessionals filters and sorts them.
        filteredProfessionals = combine(
            combine(allProfessionals, searchQuery, selectedCategoryFilter, onlyPremiumFilter, onlyFavoritesFilter, ProFilterCombiner()::combine),
            combine(favoriteProIds, maxDistanceFilter, userLocation, FavoriteDistanceLocationCombiner()::combine),
            proSortMode,
            combine(activeUserPostalCode, isDemoModeEnabled, PostalCodeDemoCombiner()::combine)
        ) { proFilter, (favoriteIds, maxDistance, location), sortMode, postalCodeDemo ->
            // userLocation never emits null.
            filterProfessionals(proFilter, Triple(favoriteIds, maxDistance, location!!), sortMode, postalCodeDemo)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Uses the same demo projection and one-decimal rounding as filteredProfessionals. Then it
        // keeps pros within the radar radius, the chosen category, and, if requested, only those
        // with 24h emergency service. Demo mode does not bypass the radius here.
        baseProsInRadar = combine(
            combine(allProfessionals, userLocation, isDemoModeEnabled, ::nearestActive24hProsWithDemo),
            radarRadiusKm,
            radarCategoryFilter,
            radarEmergencyOnly
        ) { prosLocationDemo, radiusKm, category, emergencyOnly ->
            with(ProsInRadarFilter()) { prosLocationDemo(radiusKm, category, emergencyOnly) }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // The radar pros' postal codes, the user's own first, then the most crowded, then by code.
        allRadarProPostalCodes = combine(baseProsInRadar, activeUserPostalCode) { pros, postalCode ->
            RadarProPostalCodeGrouping(pros.map { it.postalCode }).eachCount().entries
                .sortedWith(RadarProPostalCodeThenByComparator(RadarProPostalCodeThenByDescendingComparator(RadarProPostalCodeActiveComparator(postalCode))))
                .map { it.key }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // A postal filter keeps the pros of that code; all are ordered by ProsInRadarSorter.
        prosInRadar = combine(baseProsInRadar, radarPostalCodeFilter, activeUserPostalCode) { pros, postalCodeFilter, postalCode ->
            ProsInRadarSorter(postalCodeFilter, postalCode).sort(pros)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // ─── Profesionales de urgencias 24h más cercanos ───────────────
        nearestActive24hPros = combine(
            combine(allProfessionals, userLocation, isDemoModeEnabled, ::nearestActive24hProsWithDemo),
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
                // other statuses, then higher rating.
                entity.emergency24h && entity.getAvailability() != ProAvailabilityStatus.OFFLINE && ownProfileActive
            }.sortedWith(thenByRatingDescending(thenByAvailability(thenByPostalCode(distanceComparator(), activePostalCode))))
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Clusters the radar pros by postal code, with the user's own postal-code group first.
        groupedProsInRadar = combine(prosInRadar, activeUserPostalCode) { pros, postalCode ->
            com.example.ui.groupedProsInRadar(pros, postalCode)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // ─── SERVICE REQUESTS ────────────────────────────────────────────────────
        allRequests = combine(
            repository.getAllRequests(),
            currentAccount,
            firestorePlatformSync.liveRequests
        ) { localRequests, _, firestoreRequests ->
            (localRequests + firestoreRequests)
                .distinctBy { it.id }
                .sortedByDescending { it.createdAt }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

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

        // As in prosInRadar: a postal filter keeps the requests of that code, the user's own code
        // comes first, then the nearest.
        filteredRequestsWithDistance = combine(requestsWithDistance, b2bPostalCodeFilter, activeUserPostalCode, ::filterRequestsWithDistance)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Groups request pairs by postal code, with the user's own group first.
        groupedRequestsByPostalCode = combine(filteredRequestsWithDistance, activeUserPostalCode) { requests, postalCode ->
            com.example.ui.groupedRequestsByPostalCode(requests, postalCode)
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

        // IsProSubscriptionLocked.kt decides: a PRO account by its own subscription, anyone else by
        // the stored pro settings.
        isProSubscriptionLocked = combine(proSettings, currentAccount) { settings, account ->
            isProSubscriptionLocked(settings, account)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        _selectedPro = MutableStateFlow(null)
        selectedPro = _selectedPro.asStateFlow()

        _showEditProProfileDialog = MutableStateFlow(false)
        showEditProProfileDialog = _showEditProProfileDialog.asStateFlow()

        // ─── NOTIFICATIONS, WARRANTIES & BEFORE/AFTER STATES ────
        activeNotifications = combine(repository.getAllNotifications(), _currentRole, _currentAccount) { notifications, role, account ->
            // Notifications are addressed to "CLIENT", "PRO", "ADMIN" or "ALL", which
            // ActiveNotificationsFilter matches against the role and account.
            ActiveNotificationsFilter()(notifications, role, account).filter { notification ->
                notification.targetUserId == null || notification.targetUserId == account?.id
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // A notification is visible when its audience matches the current role (see
        // ActiveNotificationsFilter), and its recipient is null or equals the account id. While
        // logged out the account is null, so only notifications with no recipient pass. The unread
        // count is taken over that visible set.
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

        // Messages of the currently open conversation, ordered by timestamp.
        activeChatMessages = combine(allDirectMessages, _activeConversation, ActiveChatMessagesFilter()::invoke)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        conversationsList = ConversationSummariesFlow(allDirectMessages)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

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
        // Eager sharing keeps value current even with no UI collector, and openInvoiceForRequest
        // depends on that; until the repository first emits, value is an empty list.
        allInvoices = repository.getAllInvoices()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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

        planConfigs = repository.getAllPlanConfigs()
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

        // With no account, or the admin's, every appointment is shown; a professional sees its
        // own, anyone else those where they are the client.
        userAppointments = combine(allAppointments, _currentAccount, UserAppointmentsFilter()::filter)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // The pending reminders of today and tomorrow.
        approachingReminders = AppointmentsTodayFlow(userAppointments)
            .flowOn(Dispatchers.Default)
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

        // Connectivity observer and notification channel (InitAppServices.kt). While this view
        // model lives, the background engine replays the queue it drains through it as well.
        initAppServices(app)
        SoluhogarBackgroundEngine.offlineActionReplayer = { replayQueuedOfflineActions(it, this, isDirectorAdminSession()) }

        // ─── Restauración de la sesión guardada ──────
        // MainViewModelStartupBlock restores the stored session (RestoreSession.kt), loads the
        // legal config, starts cloud sync for a signed-in cloud user, refreshes the integrations
        // status and fetches the platform controls, each in its own coroutine.
        MainViewModelStartupBlock(app, this)(viewModelScope)

        // ─── Cuentas, foro y aviso de demostración por defecto ──────
        viewModelScope.launch(Dispatchers.IO) {
            // Three accounts are seeded in sequence, each with a hashed password computed on every
            // start. The forum seeding below names two of these ids as post authors.
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_admin_demo",
                    email = "admin@soluhogar.example",
                    phone = "",
                    passwordHash = CybersecurityEngine.hashPassword("<DEMO_PASSWORD>"),
                    name = "Mi Administrador SoluHogar",
                    postalCode = "28001",
                    role = "ADMIN"
                )
            )
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_whatsapp_demo_admin",
                    email = "demo_whatsapp_+34600000000@whatsapp.example",
                    phone = "+34600000000",
                    passwordHash = CybersecurityEngine.hashPassword("<DEMO_PASSWORD>"),
                    name = "Administrador Demo WhatsApp",
                    postalCode = "28001",
                    role = "ADMIN"
                )
            )
            repository.seedDefaultAccount(
                UserAccountEntity(
                    id = "account_pro_demo",
                    email = "pro.demo@soluhogar.example",
                    phone = "600000000",
                    passwordHash = CybersecurityEngine.hashPassword("<DEMO_PASSWORD>"),
                    name = "Profesional Demo",
                    postalCode = "28001",
                    role = "PRO"
                )
            )

            // ─── Siembra de Foro por Defecto (Retos y Recomendaciones) ───────
            val existingPosts = repository.getAllForumPosts().first()
            // first() takes a single snapshot of the table. The two posts are inserted only when
            // no post exists at all, so they are not added again once the forum has content.
            if (existingPosts.isEmpty()) {
                repository.insertForumPost(ForumPostEntity(
                    title = "¿Cómo eliminar humedades en sótano con aislamiento elástico?",
                    description = "He instalado lana mineral comprimida en mi sótano tras informarme en el foro, muy buena tejnología impermeabilizante.",
                    category = "CONSEJO",
                    authorId = "account_pro_demo",
                    authorName = "Profesional Demo",
                    authorEmail = "pro.demo@soluhogar.example",
                    authorRole = "PRO",
                    upvotes = 45
                ))
                repository.insertForumPost(ForumPostEntity(
                    title = "RETO MAKER: Crear enrutador-Wi-Fi escalable retrítil en casa",
                    description = "Tengo una caja de 5x5 cm donde meter mi router para que en tiempo real, si duermo tarde, saque el Wi-Fi a esconderse en el dormitorio. Ya he modificado carcasa con PLA 3D. ¡Saludos!",
                    category = "RETO",
                    authorId = "account_whatsapp_demo_admin",
                    authorName = "Administrador Demo WhatsApp",
                    authorEmail = "demo_whatsapp_+34600000000@whatsapp.example",
                    authorRole = "ADMIN",
                    upvotes = 125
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
                    isActive = true
                )
                AppPreferencesManager.saveAdminBroadcast(getApplication(), defaultBroadcast)
                _adminBroadcastMessage.value = defaultBroadcast
                // Clearing the dismissed id in both preferences and the flow makes
                // activePopupBroadcast emit the new default broadcast.
                AppPreferencesManager.saveDismissedBroadcastId(getApplication(), null)
                _dismissedBroadcastId.value = ""
            }
        }

        // ─── Observadores de Firebase Firestore en Tiempo Real ───────────────────────
        viewModelScope.launch {
            // Observar Banner de Mensajes Globales del Administrador
            // handleIncomingAdminBroadcast saves and shows each remote broadcast and clears an
            // inactive one; the catch ends collection on error without changing state.
            firestorePlatformSync.observeAdminBroadcast()
                .catch { AdminBroadcastFlowCatch()(this, it) }
                .collect(AdminBroadcastCollector(this@MainViewModel))
        }
        // Follows the remote maintenance lock the same way as the broadcast: each state is
        // persisted and published, and errors end collection quietly.
        viewModelScope.launch {
            // Observar Bloqueo de Mantenimiento del Administrador en Tiempo Real
            firestorePlatformSync.observeMaintenanceLock()
                .catch { AppMaintenanceLockFlowCatch()(this, it) }
                .collect(AppMaintenanceLockCollector(this@MainViewModel))
        }

        // A GPS refresh is attempted only when permission was already granted, and any exception
        // it throws is swallowed so construction still completes.
        runCatching { if (LocationHelper.hasLocationPermission(app)) refreshGpsLocation(app) }

        // ─── Comprobación automática de actualizaciones ─────
        runCatching { checkForAppUpdatesAutomatically(app) }
    }

    /*
     * Exposes app-wide state as flows: legal config, broadcasts, maintenance lock, integration health,
     * offline status, offline queue size and a pending checkout URL. It also routes OfflineSyncManager
     * events into coroutines. Offline status and queue count start from OfflineSyncManager when the
     * view model is built, and the offline listener refreshes them. The auto-sync and replay listeners
     * hand their work to viewModelScope. Health checks, background sync and quote sync run on the IO
     * dispatcher. A quote lifecycle update goes to the cloud repository when the device is online and
     * is queued as an offline action when it is not.
     */

    /**
     * Null is the flow's initial value, so collectors go back to seeing no pending checkout.
     */
    fun clearPendingGatewayCheckoutUrl() {
        _pendingGatewayCheckoutUrl.value = null
    }

    fun refreshIntegrationsStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // One assignment replaces the whole status object, so collectors never see a
                // partly updated status; if inspection throws, the previous value stays.
                _integrationsStatus.value = ExternalServiceConnectors.inspectIntegrationsStatus(
                    context = getApplication(),
                )
            } catch (_: Throwable) {
                // Nunca propagar — el status se deja en su estado anterior
            }
        }
    }

    /**
     * Every call launches a new coroutine; nothing here checks whether a background sync is
     * already running.
     */
    fun ensureBackgroundSyncRunning() {
        // The Application is resolved on the calling thread and passed into the IO coroutine.
        val appCtx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            BackgroundSyncStarter(appCtx).invoke()
        }
    }

    override fun onCleared() {
        super.onCleared()
        aiJob?.cancel()
        translationRefinementJob?.cancel()
        cloudSyncJobs.forEach { it.cancel() }
        cloudSyncJobs = emptyList()
        // Limpiar listeners para evitar memory leaks
        OfflineSyncManager.removeListener(offlineListener)
        // The exact lambda instances stored in the fields are passed back here, so they must stay
        // held as fields for removal to match them.
        OfflineSyncManager.removeAutoSyncListener(autoSyncListener)
        OfflineSyncManager.removeReplayListener(offlineReplayListener)
        SoluhogarBackgroundEngine.offlineActionReplayer = null
    }

    /**
     * Replay de acciones en cola. Indica si la sesión activa es de
     * director/administrador al procesar cada [QueuedOfflineAction].
     */
    private fun replayQueuedOfflineActions(actions: List<QueuedOfflineAction>) {
        // An empty batch returns before the session is read or any coroutine starts.
        if (actions.isEmpty()) return
        // Read once, before the launch, so every action in this batch is processed with the same
        // admin flag.
        val asAdmin = isDirectorAdminSession()
        viewModelScope.launch(Dispatchers.IO) {
            replayQueuedOfflineActions(actions, this@MainViewModel, asAdmin)
        }
    }

    private fun syncQuoteLifecycleOrQueue(quoteId: String) {
        // A blank id is ignored, so nothing is queued or synced.
        if (quoteId.isBlank()) return
        if (OfflineSyncManager.isOffline()) {
            // For example, quoteId Q12 is queued with payload {"id":"Q12"} and subtitle
            // "Presupuesto Q12".
            OfflineSyncManager.enqueueAction(
                actionType = OfflineActionType.QUOTE_LIFECYCLE_UPDATE,
                title = "Sincronización de Presupuesto y Garantía",
                summary = "Presupuesto $quoteId",
                payloadJson = "{\"id\":\"$quoteId\"}"
            )
            // Returning here means a queued update is never also sent online in the same call.
            return
        }
        val asAdmin = isDirectorAdminSession()
        viewModelScope.launch(Dispatchers.IO) {
            // If no quote exists for the id, the coroutine ends quietly, without syncing or
            // queueing.
            val quote: QuoteEntity = repository.getQuoteById(quoteId) ?: return@launch
            cloudSyncRepository.syncQuoteLifecycle(quote, asAdmin = asAdmin)
        }
    }
    // Starts the realtime cloud sync for a user: restarts the sync jobs when the user changes
    // and launches one collector per data stream.
    internal fun startCloudRealtimeSync(uid: String) {
        // A blank uid, such as "" or "  ", starts nothing and leaves any running jobs untouched.
        if (uid.isBlank()) return
        // Returns early for the same user while at least one collector is still running. If every
        // collector has ended, for example because each hit its catch, the same uid launches a
        // fresh set.
        if (activeCloudSyncUid == uid && cloudSyncJobs.any { it.isActive }) return
        // Cancels every old collector first, so a previous user's streams cannot overwrite the new
        // user's state after a switch.
        cloudSyncJobs.forEach { it.cancel() }
        activeCloudSyncUid = uid
        // Gives each stream its own coroutine, so one flow failing or completing does not stop the
        // others. Each collector merges its own stream into the local database, so launch order
        // does not decide which value wins.
        cloudSyncJobs = listOf(
            viewModelScope.launch {
                // catch only sees upstream errors. After logging, the flow completes and this job
                // ends, and what it merged stays in the local database until the next restart.
                cloudSyncRepository.observeUserNotifications(uid).catch { error ->
                    NotificationErrorHandler()(this, error)
                    addLog("Firestore notifications sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    // Refreshes the integration status on every emission of this stream. The
                    // social-sync streams further down never call it.
                    refreshIntegrationsStatus()
                }.collect(NotificationCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                cloudSyncRepository.observeUserInvoices(uid).catch { error ->
                    InvoiceErrorHandler()(this, error)
                    addLog("Firestore invoices sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(InvoiceCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                cloudSyncRepository.observeUserRequests(uid).catch { error ->
                    ServiceRequestErrorHandler()(this, error)
                    addLog("Firestore requests sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(ServiceRequestCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                // Takes no uid, so this stream and the forum one read the same data for any
                // signed-in user, yet they are still restarted on every user switch.
                cloudSyncRepository.observeMarketplaceRequests().catch { error ->
                    MarketplaceRequestErrorHandler()(this, error)
                    addLog("Firestore marketplace sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(MarketplaceRequestCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                cloudSyncRepository.observePublicForumPosts().catch { error ->
                    ForumPostErrorHandler()(this, error)
                    addLog("Firestore forum sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(ForumPostCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                // Handles quotes where this user is the client. Each emission is merged into the
                // local quotes, so persistence runs as often as the stream emits.
                cloudSyncRepository.observeQuotesForClient(uid).catch { error ->
                    CloudRealtimeSync8ErrorHandler()(this, error)
                    addLog("Firestore client quotes sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(CloudRealtimeSync8Collector(this@MainViewModel))
            },
            viewModelScope.launch {
                // Mirrors the client quotes stream for quotes this user submitted as a pro.
                cloudSyncRepository.observeQuotesForPro(uid).catch { error ->
                    CloudRealtimeSync9ErrorHandler()(this, error)
                    addLog("Firestore pro quotes sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(CloudRealtimeSync9Collector(this@MainViewModel))
            },
            viewModelScope.launch {
                // Like the other social-sync streams, this one only merges into the local database
                // and does not refresh the integration status.
                firestoreSocialSync.observePublicProfessionals().catch { error ->
                    handleProfessionalsSyncError(error)
                    addLog("Firestore public professionals sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(ProfessionalsMerger(this@MainViewModel))
            },
            viewModelScope.launch {
                firestoreSocialSync.observePublicReviews().catch { error ->
                    handleReviewsSyncError(error)
                    addLog("Firestore public reviews sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(ReviewsMerger(this@MainViewModel))
            },
            viewModelScope.launch {
                firestoreSocialSync.observeDirectChats(uid).catch { error ->
                    handleDirectMessagesSyncError(error)
                    addLog("Firestore direct chats sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(DirectMessagesMerger(this@MainViewModel))
            },
            viewModelScope.launch {
                firestoreSocialSync.observeBeforeAfterProjects().catch { error ->
                    MainViewModelBeforeAfterProjectsCatch()(this, error)
                    addLog("Firestore before/after sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(MainViewModelBeforeAfterProjectsCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestoreSocialSync.observeAppointments(uid).catch { error ->
                    MainViewModelAppointmentsCatch()(this, error)
                    addLog("Firestore appointments sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(MainViewModelAppointmentsCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestorePlatformSync.observeFavorites(uid).catch { error ->
                    MainViewModelFavoritesCatch()(this, error)
                    addLog("Firestore favorites sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(MainViewModelFavoritesCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestorePlatformSync.observeProSettings(uid).catch { error ->
                    MainViewModelProSettingsCatch()(this, error)
                    addLog("Firestore Pro settings sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(MainViewModelFiscalSettingsCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestorePlatformSync.observePublicPlanConfigs().catch { error ->
                    MainViewModelPlanConfigsCatch()(this, error)
                    addLog("Firestore public plans sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(MainViewModelPlanConfigsCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                // Admin backups and security logs take no uid, so these collectors start for every
                // user that passes the checks above.
                firestorePlatformSync.observeAdminBackups().catch { error ->
                    MainViewModelBackupsCatch()(this, error)
                    addLog("Firestore backups sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.onEach {
                    refreshIntegrationsStatus()
                }.collect(MainViewModelBackupsCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestorePlatformSync.observeUserQuoteTemplates(uid).catch { error ->
                    MainViewModelQuoteTemplatesCatch()(this, error)
                    addLog("Firestore templates sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(QuoteTemplateSyncCollector(this@MainViewModel))
            },
            viewModelScope.launch {
                firestorePlatformSync.observeAdminSecurityLogs().catch { error ->
                    SecurityAuditLogErrorHandler()(this, error)
                    addLog("Firestore security logs sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect(SecurityAuditLogCollector(this@MainViewModel))
            }
        )
        // Runs once right after launching, so the status is refreshed even if no stream ever
        // emits.
        refreshIntegrationsStatus()
    }

    /*
     * Holds the main screen's state as read-only StateFlows, each backed by a private mutable flow
     * that only this class writes. It covers the signed-in role and account, session restore, demo
     * mode, and the in-app update workflow. Saving a session writes it to preferences and then
     * schedules periodic background sync. Stopping cloud sync cancels the collected jobs. For updates,
     * a one-time automatic check hands any remote release to handleDetectedRemoteRelease, which
     * publishes it only if it is newer than the installed build, sends notifications, and can start
     * the installer.
     */

    /**
     * Detiene la sincronización en tiempo real con la nube cancelando sus trabajos activos.
     */
    internal fun stopCloudRealtimeSync() {
        // The uid is cleared and the jobs are cancelled before refreshIntegrationsStatus runs, so
        // the refreshed status already sees sync as stopped.
        activeCloudSyncUid = null
        cloudSyncJobs.forEach { it.cancel() }
        cloudSyncJobs = emptyList()
        refreshIntegrationsStatus()
    }

    /**
     * Verifica si la sesión activa pertenece al usuario directivo con rol de administrador.
     */
    fun isDirectorAdminSession(account: UserAccountEntity? = _currentAccount.value): Boolean {
        // The role must equal "ADMIN" exactly, with case counting, while the email match ignores
        // case; a null account yields false through the safe call.
        return account?.role == "ADMIN" &&
            ("director@mail.example".equals(account.email, ignoreCase = true))
    }

    /**
     * Guarda la sesión activa en las preferencias y programa la sincronización periódica.
     */
    internal fun persistActiveSession(account: UserAccountEntity, uiRole: UserRole = _currentRole.value) {
        // The UI leaves its restoring state as soon as a session is saved explicitly.
        hasExplicitSessionAction = true
        _isRestoringSession.value = false
        val app = getApplication<Application>()
        // The UI role is stored by its enum name; when no role is passed, the role currently shown
        // is used.
        AppPreferencesManager.saveActiveSession(
            app,
            account.id,
            account.email,
            account.role,
            uiRole.name
        )
        // Catching Throwable also covers Errors, so the session stays saved even if scheduling
        // fails.
        try {
            SoluhogarBackgroundEngine.schedulePeriodicSync(app)
        } catch (e: Throwable) {
            // Un fallo al programar la sincronización no invalida la sesión guardada.
        }
    }

    fun openAppUpdateDialog() {
        _showAppUpdateDialog.value = true
    }

    fun closeAppUpdateDialog() {
        _showAppUpdateDialog.value = false
    }

    fun clearAutoUpdatePendingIntent() {
        _autoUpdatePendingIntent.value = null
    }

    fun dismissAvailableAppUpdate() {
        _availableAppUpdate.value = null
        _autoUpdateStatusMessage.value = null
    }

    fun setAutoInstallUpdatesEnabled(enabled: Boolean) {
        _autoInstallUpdatesEnabled.value = enabled
        AppUpdateManager.saveAutoUpdateSettings(getApplication(), autoUpdateEnabled = enabled)
        val pendingRelease = _availableAppUpdate.value
        // The installer starts only when auto-install is being turned on, a release is waiting and
        // no install is running, which avoids a second run alongside an active one.
        if (enabled && pendingRelease != null && !_isAutoUpdating.value) {
            runAutomaticUpdateInstaller(getApplication(), pendingRelease)
        }
    }

    fun setCustomUpdateManifestUrl(url: String) {
        // Surrounding whitespace is removed before the URL reaches both the flow and stored
        // settings, so " url " is stored as "url".
        val clean = url.trim()
        _customUpdateManifestUrl.value = clean
        AppUpdateManager.saveAutoUpdateSettings(getApplication(), customManifestUrl = clean)
    }

    fun checkForAppUpdatesAutomatically(
        context: Context = getApplication(),
        forceCheck: Boolean = false
    ) {
        // The flag is set before the coroutine launches, so a second call made while the first
        // check is still running also returns early.
        if (autoUpdateCheckStarted && !forceCheck) return
        autoUpdateCheckStarted = true
        viewModelScope.launch {
            MainViewModelCheckForAppUpdatesAutomatically(context, this@MainViewModel)()
        }
    }

    /**
     * The default for autoRunInstaller is read from the current auto-install flag at the moment of
     * each call.
     */
    suspend fun handleDetectedRemoteRelease(
        context: Context = getApplication(),
        release: RemoteAppReleaseInfo,
        autoRunInstaller: Boolean = _autoInstallUpdatesEnabled.value
    ): Boolean {
        val installed = AppUpdateManager.getInstalledVersionInfo(context)
        // With an installed versionCode of 12, a release with versionCode 12 returns false and
        // publishes nothing, while versionCode 13 goes on.
        if (release.versionCode <= installed.versionCode) return false
        _availableAppUpdate.value = release
        _autoUpdateStatusMessage.value = "Nueva versión v${release.versionName} detectada."
        // A notification is sent to all roles through the repository, and then a local system
        // notification is shown.
        try {
            repository.sendNotification(
                title = "🚀 Actualización Disponible v${release.versionName}",
                message = release.releaseNotes,
                targetId = "ALL",
                type = "SYSTEM"
            )
            SystemNotificationHelper.showLocalNotification(
                context = context,
                title = "Actualización SOLUHOGAR v${release.versionName}",
                message = if (autoRunInstaller) {
                    "Instalador automático descargando y verificando la actualización..."
                } else {
                    // Without auto-install, the local notification shows the release notes instead
                    // of the installer progress text.
                    release.releaseNotes
                }
            )
        } catch (e: Throwable) {
            // Los fallos al notificar no interrumpen el flujo de actualización.
        }
        // The installer runs even if the notification steps above failed.
        if (autoRunInstaller) {
            runAutomaticUpdateInstaller(context, release)
        }
        // True means a newer release was published, whatever happened to the notifications.
        return true
    }

    /*
     * Holds the screen's shared state as StateFlows: the legal company profile, the signed-in account,
     * progress for the self-update installer, and the configuration for QR link sharing. The updater
     * runs in one coroutine. It downloads the release with progress between 0.05 and 0.85, falls back
     * to the browser if the download fails, and otherwise installs the APK and turns the result into a
     * status message. Both save methods write locally first and publish the result. They then sync to
     * the cloud in viewModelScope, log a security event for director admin sessions, and finally call
     * onResult.
     */

    /**
     * Apps installed from Google Play only get a status message and download nothing; every other
     * install path ends with _isAutoUpdating back at false.
     */
    fun runAutomaticUpdateInstaller(context: Context, release: RemoteAppReleaseInfo) {
        if (AppUpdateManager.isInstalledFromGooglePlay(context)) {
            _autoUpdateStatusMessage.value = "Nueva versión v${release.versionName} disponible en Google Play Store."
            return
        }
        // A repeat call is ignored only while a run is active for the same version code; a
        // different version code launches another coroutine alongside the first.
        if (_isAutoUpdating.value && autoInstallInFlightVersionCode == release.versionCode) {
            return
        }
        autoInstallInFlightVersionCode = release.versionCode
        viewModelScope.launch {
            _isAutoUpdating.value = true
            _autoUpdateProgress.value = 0.05f
            _autoUpdateStatusMessage.value = "Descargando actualización v${release.versionName}..."

            val downloadRes = AppUpdateManager.downloadApk(
                context = context,
                downloadUrl = release.downloadUrl,
                expectedSha256 = release.expectedSha256,
            ) { progress ->
                _autoUpdateProgress.value = (progress * 0.85f).coerceIn(0.05f, 0.85f)
            }

            if (downloadRes.isFailure) {
                val reason = downloadRes.exceptionOrNull()
                // Download failed: fall back to opening the download in the browser on the main thread
                val outcome = withContext(Dispatchers.Main) {
                    browserUpdateOutcome(context, release)
                }
                // On a browser-launch error the message comes from the original download
                // exception, not from the fallback, and a generic manual-update prompt is used
                // when that exception has no message.
                val finalMessage = when (outcome) {
                    is UpdateInstallResult.FallbackViewLaunched -> outcome.message
                    is UpdateInstallResult.Error -> reason?.localizedMessage ?: "Pulsa para completar la actualización manualmente."
                    else -> "Descarga lista."
                }
                _autoUpdateStatusMessage.value = finalMessage
                _isAutoUpdating.value = false
                return@launch
            }

            // Cannot throw here, because the failure case returned above.
            val apkFile = downloadRes.getOrThrow()
            _autoUpdateProgress.value = 0.92f
            _autoUpdateStatusMessage.value = "Verificando integridad del paquete v${release.versionName}..."

            val installResult = AppUpdateManager.installApkWithSelfHealing(
                context = context,
                verifiedApk = apkFile,
                downloadUrl = release.downloadUrl,
            )
            // Only the Error branch leaves progress unchanged, so it stays at 0.92; the other
            // three outcomes mark it complete at 1.
            when (installResult) {
                is UpdateInstallResult.Success -> {
                    _autoUpdateProgress.value = 1f
                    _autoUpdateStatusMessage.value = "✅ Actualización v${release.versionName} instalada automáticamente."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.NeedsUserAction -> {
                    _autoUpdateProgress.value = 1f
                    // The system installer intent is only published here for the UI to start; this
                    // class never resets it.
                    _autoUpdatePendingIntent.value = installResult.intent
                    _autoUpdateStatusMessage.value = "Paquete v${release.versionName} verificado. Confirma la actualización en el instalador del sistema."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.FallbackViewLaunched -> {
                    _autoUpdateProgress.value = 1f
                    _autoUpdateStatusMessage.value = "Instalador del sistema abierto para v${release.versionName}."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.Error -> {
                    _autoUpdateStatusMessage.value = "${installResult.code}: ${installResult.message}"
                    _isAutoUpdating.value = false
                }
            }
        }
    }

    /**
     * Reloads the stored config on every open, so saved changes appear. An explicit initialTarget
     * takes precedence over the stored preferred target.
     */
    fun openShareQrDialog(initialTarget: QrShareTarget? = null) {
        _appShareConfig.value = AppShareManager.loadConfig(getApplication())
        _shareQrInitialTarget.value = initialTarget ?: _appShareConfig.value.preferredTarget
        _showShareQrDialog.value = true
        // The cloud copy, when there is one, replaces it while the dialog is open.
        viewModelScope.launch { fetchShareConfig(getApplication()) }
    }

    fun closeShareQrDialog() {
        _showShareQrDialog.value = false
    }

    fun saveOfficialShareUrls(
        webDownloadUrl: String,
        preferredTarget: QrShareTarget = QrShareTarget.WEB_DOWNLOAD,
        onResult: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        // An invalid URL reports failure synchronously and returns before anything is saved or
        // synced.
        val validatedUrl = AppShareManager.normalizeAndValidateUrl(webDownloadUrl) ?: run {
            onResult(false, "Introduce una URL web válida (ej. https://www.empresa.example/).")
            return
        }
        val updated = AppShareManager.saveConfig(
            context = getApplication(),
            webDownloadUrl = validatedUrl,
            playStoreUrl = _appShareConfig.value.playStoreUrl,
            preferredTarget = preferredTarget,
        )
        // Local state is updated before the cloud sync starts, so the dialog shows the new link
        // whatever the sync does; onResult always reports success after the sync call returns.
        _appShareConfig.value = updated
        viewModelScope.launch {
            AppShareManager.syncConfigToCloudNonBlocking(getApplication(), updated)
            val actor = _currentAccount.value?.email
            // The security event is written only for a director admin session, using a fixed actor
            // email when the account has none.
            if (isDirectorAdminSession(_currentAccount.value)) {
                repository.logSecurityEvent(
                    "SHARE_WEB_URL_UPDATED",
                    actor ?: "director@empresa.example",
                    "127.0.0.1",
                    "Enlace web oficial para compartir por QR guardado: ${updated.webDownloadUrl}",
                )
            }
            onResult(
                true,
                "✅ Enlace web oficial guardado para generar códigos QR: ${updated.webDownloadUrl}",
            )
        }
    }

    fun saveLegalCompanyConfig(config: LegalCompanyConfig, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // The value returned by saveConfig, not the caller's config, is what gets published,
        // synced and logged.
        val clean = LegalConfigManager.saveConfig(getApplication(), config)
        _legalCompanyConfig.value = clean
        viewModelScope.launch {
            val cloudResult = LegalConfigManager.syncConfigToCloud(getApplication(), clean)
            if (isDirectorAdminSession(_currentAccount.value)) {
                repository.logSecurityEvent(
                    "LEGAL_CONFIG_UPDATED",
                    _currentAccount.value?.email ?: "director@empresa.example",
                    "127.0.0.1",
                    "Datos legales actualizados: ${clean.companyName} (${clean.taxId})",
                )
            }
            // A failed cloud sync still counts as success, because the data was saved locally;
            // only the message changes to ask the user to sign in for cloud sync.
            val msg = if (cloudResult.isSuccess) {
                "✅ Datos legales y fiscales guardados localmente y sincronizados en la nube."
            } else {
                "✅ Datos legales guardados en el dispositivo (inicia sesión con Google Director para sincronizar en la nube)."
            }
            onResult(true, msg)
        }
    }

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
                context = getApplication(),
                versionCode = versionCode,
                versionName = versionName,
                downloadUrl = trimmedUrl,
                releaseNotes = releaseNotes,
                sha256 = sha256,
                mandatory = mandatory
            )
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                onResult(false, error?.localizedMessage ?: "No se pudo publicar en la nube. Verifica tu sesión Google del Director y la conexión.")
                return@launch
            }
            val loggedAdminEmail = _currentAccount.value?.email ?: "director@soluciones.example"
            repository.logSecurityEvent(
                eventType = "APP_RELEASE_PUBLISHED_CLOUD",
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
                    eventType = "ADMIN_DEMO_EXAMPLES_ENABLED",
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
                    eventType = "ADMIN_DEMO_EXAMPLES_CLEARED",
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

    /*
     * Holds the session's role, account and dialog-visibility state as StateFlows for the UI, and
     * gates administrator actions behind one role check on the current account. Admin actions follow a
     * common path: they check the role, then call the bank-account manager or the repository, update a
     * flow, write a security event in viewModelScope, and report a user-facing message through an
     * onResult callback. Forum posts come straight from the repository as a flow, and an
     * unresolved-post count is derived from it only while it is observed. Replying to a post also
     * writes an in-app notification and shows a system notification.
     */

    /**
     * Does nothing silently outside an admin session. It stores the enum name, not the display
     * name, in preferences.
     */
    fun switchRole(role: UserRole) {
        if (!isDirectorAdminSession()) return
        hasExplicitSessionAction = true
        _currentRole.value = role
        AppPreferencesManager.updateActiveUiRole(getApplication(), role.name)
    }

    /**
     * Delegates to the fuller overload with rememberMe fixed to false.
     */
    fun login(email: String, password: String, onResult: (Boolean, String) -> Unit) {
        login(email, password, rememberMe = false, onResult = onResult)
    }

    fun openCybersecurityDialog() {
        if (!isDirectorAdminSession()) return
        _showCybersecurityDialog.value = true
    }
    fun closeCybersecurityDialog() { _showCybersecurityDialog.value = false }

    fun openAdminBankAccountDialog() {
        if (!isDirectorAdminSession()) return
        // Reloads on every open so the dialog shows what is stored now, not an earlier snapshot.
        _platformBankAccount.value = com.example.util.PlatformBankAccountManager.loadAccount(getApplication())
        _showAdminBankAccountDialog.value = true
    }
    fun closeAdminBankAccountDialog() { _showAdminBankAccountDialog.value = false }

    /**
     * The role check comes before the password check, so a non-admin session never reaches the
     * manager and always gets false with a fixed message.
     */
    fun verifyBankAccountEditPassword(password: String): Pair<Boolean, String> {
        if (!isDirectorAdminSession()) {
            return false to "Solo la cuenta de Administrador autorizada puede acceder a esta sección."
        }
        return com.example.util.PlatformBankAccountManager.verifyEditPassword(password)
    }

    fun savePlatformBankAccount(
        password: String,
        holder: String,
        iban: String,
        bankName: String,
        bicSwift: String,
        concept: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Reads the account once so that the permission check and the audit email come from the
        // same value.
        val currentAcc = _currentAccount.value
        if (!isDirectorAdminSession(currentAcc)) {
            onResult(false, "Solo el Administrador puede modificar la cuenta bancaria domiciliada.")
            return
        }
        val actorEmail = currentAcc?.email ?: "director@admin.example"
        val result = com.example.util.PlatformBankAccountManager.saveAccount(
            getApplication(), password, holder, iban, bankName, bicSwift, concept, actorEmail
        )
        // saveAccount returns a Result. On success the flow is updated and onResult fires at once,
        // while the audit write runs asynchronously and may finish after the callback.
        result.onSuccess { saved ->
            _platformBankAccount.value = saved
            viewModelScope.launch {
                repository.logSecurityEvent(
                    "ADMIN_BANK_DOMICILIATION_UPDATED",
                    actorEmail,
                    "127.0.0.1",
                    "Cuenta domiciliada actualizada: ${saved.bankName} (${saved.maskedIban()})."
                )
            }
            onResult(true, "✅ Cuenta bancaria de domiciliación guardada de forma segura (${saved.maskedIban()}).")
        }.onFailure { e ->
            viewModelScope.launch {
                repository.logSecurityEvent(
                    "ADMIN_BANK_DOMICILIATION_DENIED",
                    actorEmail,
                    "127.0.0.1",
                    "Intento de modificación de cuenta bancaria rechazado: ${e.message}"
                )
            }
            onResult(false, e.message ?: "No se pudo guardar la cuenta bancaria.")
        }
    }

    fun clearPlatformBankAccount(password: String, onResult: (Boolean, String) -> Unit) {
        val currentAcc = _currentAccount.value
        if (!isDirectorAdminSession(currentAcc)) {
            onResult(false, "Solo el Administrador puede eliminar la cuenta domiciliada.")
            return
        }
        val actorEmail = currentAcc?.email ?: "director@admin.example"
        val result = com.example.util.PlatformBankAccountManager.clearAccount(getApplication(), password, actorEmail)
        // A successful clear nulls the flow and logs an event. A failure only reports the message,
        // falling back to a password-related text when the exception has none.
        result.onSuccess {
            _platformBankAccount.value = null
            viewModelScope.launch { repository.logSecurityEvent("ADMIN_BANK_DOMICILIATION_CLEARED", actorEmail, "127.0.0.1", "Cuenta bancaria domiciliada eliminada por Administrador autorizado.") }
            onResult(true, "Cuenta bancaria de domiciliación eliminada.")
        }.onFailure { e ->
            onResult(false, e.message ?: "Contraseña de autorización incorrecta.")
        }
    }

    /**
     * Unlike the admin dialogs, this opens for any session with no role check.
     */
    fun openEmergencySosDialog() { _showEmergencySosDialog.value = true }
    fun closeEmergencySosDialog() { _showEmergencySosDialog.value = false }

    fun openOfflineSyncDialog() {
        if (!isDirectorAdminSession()) return
        _showOfflineSyncDialog.value = true
    }
    fun closeOfflineSyncDialog() { _showOfflineSyncDialog.value = false }

    fun openFeedbackForumDialog() { _showFeedbackForumDialog.value = true }
    fun closeFeedbackForumDialog() { _showFeedbackForumDialog.value = false }

    /**
     * SubmitForumPostTask validates the post, files it under the account (or guest defaults) and
     * syncs it to the cloud forum. The callback runs inside the launched coroutine.
     */
    fun submitForumPost(category: String, severity: String, appArea: String, title: String, description: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            SubmitForumPostTask(title, description, onResult, this@MainViewModel, appArea, category, severity).run(this)
        }
    }

    fun replyToForumPost(postId: String, status: String, replyText: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            // The role check runs inside the coroutine, so a denial still reaches onResult
            // asynchronously.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Director General autorizado puede responder oficialmente o cambiar el estado.")
                return@launch
            }
            val currentAcc = _currentAccount.value
            val adminName = currentAcc?.name ?: "Luis Ortega (Director)"
            // A false result is reported to the user as the post not being found.
            val success = repository.replyToForumPost(postId, status, replyText, adminName)
            if (success) {
                // A child coroutine writes the in-app notification concurrently, so onResult below
                // may run before that write finishes.
                launch {
                    // The reply goes to the cloud forum first (ReplyToForumPost.kt).
                    replyToForumPost(postId, status, replyText, adminName)
                    // The post is re-read after the reply so that its title and author reflect
                    // what was stored.
                    val postOpt = repository.getAllForumPosts().first().find { it.id == postId }
                    if (postOpt != null) {
                        // The notification goes to the post's author.
                        repository.sendNotification(
                            "🔔 Aviso de tu Comunidad Inmobiliaria",
                            "Administración ha cambiado el estado de tu reporte '${postOpt.title}' a [$status]. Respuesta oficial: \"$replyText\"",
                            postOpt.authorRole,
                            "FORUM_ADMIN_STATUS_CHANGE",
                            postOpt.authorId
                        )
                    }
                }
                // Shown on this device for every successful reply, whether or not an in-app
                // notification was written.
                SystemNotificationHelper.showLocalNotification(getApplication(), "👑 Respuesta de Administración en Foro", "Estado actualizado a $status por $adminName.")
                onResult(true, "Respuesta publicada y usuario notificado.")
            } else onResult(false, "No se encontró el reporte seleccionado.")
        }
    }

    /*
     * Holds the session's role and account in state flows and sends each user action into a coroutine
     * on viewModelScope. Those actions are forum voting and deletion, password and social sign-in,
     * client and professional registration, and client data verification. Most actions hand off to
     * helper functions and classes in this package that receive this view model. Where a repository
     * write is followed by a notification, the write is awaited first and the notification is
     * launched as a child coroutine. Results reach the caller through onResult callbacks that carry
     * a success flag and a user-facing message.
     */

    fun upvoteForumPost(postId: String) {
        viewModelScope.launch {
            repository.upvoteForumPost(postId)
            // The notification runs as a child coroutine started only after the upvote call
            // returns, so it never runs ahead of the stored vote.
            launch {
                UpvoteForumPostWork(this@MainViewModel, postId).run()
            }
        }
    }

    fun deleteForumPost(postId: String) {
        viewModelScope.launch {
            // Sessions that are not director-admin sessions return here without deleting anything
            // and without any callback.
            if (!isDirectorAdminSession()) {
                return@launch
            }
            repository.deleteForumPost(postId)
            launch {
                ForumPostDeletion(this@MainViewModel, postId).execute()
            }
        }
    }

    fun openProGamificationDialog() {
        _showProGamificationDialog.value = true
    }

    fun closeProGamificationDialog() {
        _showProGamificationDialog.value = false
    }

    /**
     * The rememberMe flag is passed through to passwordLogin together with the credentials
     * and the callback.
     */
    fun login(email: String, password: String, rememberMe: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            passwordLogin(this@MainViewModel, email, password, rememberMe, onResult)
        }
    }

    /**
     * preferredRole is a plain string that defaults to "CLIENT" and is forwarded unchanged.
     */
    fun handleSocialAuthProfile(
        profile: SocialAuthProfile,
        preferredRole: String = "CLIENT",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            handleSocialAuthProfileFlow(this, profile, preferredRole, onResult)
        }
    }

    fun clearSocialPrefill() {
        _socialPrefill.value = null
    }

    fun registerClient(name: String, email: String, password: String, onResult: (Boolean, String) -> Unit) {
        // Registration without verification data goes through the same path, with empty strings
        // for phone, DNI and postal code.
        registerClientWithAutoVerification(
            name = name,
            email = email,
            password = password,
            phone = "",
            dni = "",
            postalCode = "",
            onResult = onResult
        )
    }

    fun registerClientWithAutoVerification(
        name: String,
        email: String,
        password: String,
        phone: String,
        dni: String,
        postalCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            clientRegistration(this, name, email, password, phone, postalCode, dni, onResult)
        }
    }

    fun verifyCurrentClientData(
        dni: String,
        phone: String,
        postalCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // With no signed-in account, this reports failure with a message and stops before any
            // lookup.
            val currentAcc = _currentAccount.value ?: run {
                onResult(false, "No hay sesión iniciada.")
                return@launch
            }

            // The DNI is normalized by the engine before the uniqueness lookup, so the lookup and
            // the stored value share one form, while phone and postal code are only trimmed.
            val cleanDni = ClientAutoVerificationEngine.normalizeIdentityDocument(dni)
            val cleanPhone = phone.trim()
            val cleanCp = postalCode.trim()

            val existingDni = repository.getAccountByDni(cleanDni)
            // A match on the caller's own account id is allowed, so a client can re-verify the DNI
            // already on their account without being rejected as a duplicate.
            if (existingDni != null && existingDni.id != currentAcc.id) {
                onResult(false, "El documento de identidad ya se encuentra cotejado en otra cuenta de usuario.")
                return@launch
            }

            val existingPhone = repository.getAccountByPhone(cleanPhone)
            if (existingPhone != null && existingPhone.id != currentAcc.id) {
                onResult(false, "El número de teléfono ya pertenece a otra cuenta de usuario.")
                return@launch
            }

            // Name and email come from the stored account, and only the DNI, phone and postal code
            // come from this call's input.
            val verification = ClientAutoVerificationEngine.verifyClientData(
                name = currentAcc.name,
                email = currentAcc.email,
                phone = cleanPhone,
                dni = cleanDni,
                postalCode = cleanCp
            )

            // The DNI is checked before the phone, so when both are invalid only the DNI status
            // message is returned, and postal code results never block the save here.
            if (!verification.isDniValid) {
                onResult(false, verification.dniStatus)
                return@launch
            }

            if (!verification.isPhoneValid) {
                onResult(false, verification.phoneStatus)
                return@launch
            }

            // The list of check results is stored as a single string joined with "|", for example
            // "a|b|c".
            repository.verifyAndApplyClientCredentials(
                accountId = currentAcc.id,
                dni = cleanDni,
                phone = cleanPhone,
                postalCode = cleanCp,
                score = verification.score,
                dniStatus = verification.badgeLabel,
                statusList = verification.checkSummaryList.joinToString("|")
            )

            // The account is reloaded by email so that the in-memory state shows the values just
            // written.
            val refreshed = repository.getAccountByEmail(currentAcc.email)
            _currentAccount.value = refreshed
            // If the reload finds no account, the session is not persisted and the map is not
            // recentred, yet the success callback below still runs.
            if (refreshed != null) {
                persistActiveSession(refreshed, _currentRole.value)
                centerHyperlocalOnPostalCodeIfInactive(refreshed.postalCode)
                launch {
                    VerifyCurrentClientDataWork(this@MainViewModel, refreshed).run()
                }
            }
            // The message embeds the engine's score on a 0 to 100 scale, for example "(Puntuación:
            // 85/100)".
            onResult(true, "¡Datos cotejados y cuenta verificada con éxito! (Puntuación: ${verification.score}/100)")
        }
    }

    /**
     * When not given, planTier defaults to BASIC and postalCode to an empty string, and both are
     * forwarded along with the other fields.
     */
    fun registerProfessional(
        name: String,
        email: String,
        password: String,
        businessName: String,
        nifCif: String,
        category: String,
        liabilityInsuranceNumber: String,
        licenseOrCertificate: String,
        phone: String,
        neighborhood: String,
        planTier: SubscriptionTier = SubscriptionTier.BASIC,
        postalCode: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            RegisterProfessionalBlock(
                this@MainViewModel, email, nifCif, name, password, businessName, category, liabilityInsuranceNumber,
                licenseOrCertificate, phone, neighborhood, planTier, postalCode, onResult
            ).run { execute() }
        }
    }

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
                    // Profile and pro settings to the cloud (UpgradeAccountToPremiumWork.kt).
                    UpgradeAccountToPremiumWork(current, this@MainViewModel, updated).run()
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
                    isTrialActive = true,
                    trialTier = tier.name,
                    trialEndsAt = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)
                )
            }
            launch {
                try {
                    ActivateWelcomeTrialSync(this@MainViewModel)()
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
                    isTrialActive = true,
                    trialTier = tier.name,
                    trialEndsAt = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)
                )
            }
            launch {
                try {
                    applyWelcomeTrialToAllPros(this@MainViewModel)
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
            // Stops realtime sync, signs out of the cloud and clears social credentials.
            closeCloudSession(app)
        }
    }

    /**
     * Solicita el envío de un código de recuperación por correo.
     */
    fun requestPasswordRecoveryEmail(
        email: String,
        onResult: (Boolean, String, RecoveryEmailDispatch?) -> Unit
    ) {
        // The code is made, mailed and kept in activeRecoveryCodes by the extension of the same
        // name; verifyRecoveryCodeAndResetPassword (MainViewModelRecovery.kt) checks it.
        requestPasswordRecoveryEmail(viewModelScope, email, onResult)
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

    /*
     * Holds the map and radar state as StateFlows and decides where the map is centred. The centre
     * comes from one of three sources: a live GPS fix fetched through LocationHelper, a validated
     * Spanish postal code, or a manual neighbourhood anchor or proximity preset. Choosing a manual
     * source sets a private flag, and that flag stops later automatic postal-code centring from
     * overwriting the user's choice. Every manual recentre clears both the C2B and B2B postal-code
     * filters, so results follow the new centre. A postal-code change can also be written back to the
     * logged-in account through the repository.
     */

    fun setB2bTab(tab: Int) {
        _b2bTab.value = tab
    }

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
            neighborhoodName = geo.zoneName,
            isGpsLive = false,
            lastUpdated = System.currentTimeMillis(),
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
            neighborhoodName = geo.zoneName,
            isGpsLive = false,
            lastUpdated = System.currentTimeMillis(),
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
                    launch { syncUpdatedUserProfile(this@MainViewModel, updated) }
                }
            }
        }

        onResult?.invoke(true, "Geolocalizador centrado en CP ${geo.postalCode} (${geo.zoneName}).")
    }

    fun selectMapPro(pro: ProfessionalEntity?) {
        _selectedMapPro.value = pro
    }

    fun selectMapRequest(req: ServiceRequestEntity?) {
        _selectedMapRequest.value = req
    }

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
                    gpsCurrentLocation(context)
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
            neighborhoodName = preset.zoneName,
            isGpsLive = false,
            lastUpdated = System.currentTimeMillis(),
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

    /*
     * Holds the screen state for both the client side and the professional side as StateFlows, with
     * the repository built over the local database in init. Catalogue filters and radar filters are
     * combined there into the filtered lists the UI reads. The demo loader switches demo mode on,
     * seeds example data and quote templates, and widens or clears filters so the examples are
     * visible. Favorite toggles, subscription payment and the overdue simulation run in
     * viewModelScope. They call the repository first and then pass this view model to top-level helper
     * functions.
     */

    /**
     * These getters return the private MutableStateFlow objects themselves, so callers can both
     * observe a filter and write its value.
     */
    fun getSearchQuery() = searchQuery
    fun getSelectedCategoryFilter() = selectedCategoryFilter
    fun getOnlyPremiumFilter() = onlyPremiumFilter
    fun getOnlyFavoritesFilter() = onlyFavoritesFilter
    fun getMaxDistanceFilter() = maxDistanceFilter
    fun getProSortMode() = proSortMode

    /**
     * Reads the demo flag, the professionals list, the templates and the location, then changes
     * state in one coroutine. Calling it again does not duplicate templates, because they are
     * matched by id.
     */
    fun loadDemoRegisteredProsInProximity() {
        viewModelScope.launch {
            // Captured before the flag is changed, so the activation check below still sees the
            // earlier state.
            val wasDemoEnabled = _isDemoModeEnabled.value
            if (!wasDemoEnabled) {
                // apply() stores the flag asynchronously, while the in-memory flow is updated at
                // once on the next line.
                authPrefs.edit().putBoolean("demo_mode_enabled", true).apply()
                _isDemoModeEnabled.value = true
            }

            // Los ejemplos se cargan si el modo demo estaba apagado o si aún no hay profesionales de ejemplo
            val alreadyHasRegisteredDemoPros = allProfessionals.value.any { it.id in SoluhogarDatabase.DEMO_PRO_IDS }
            // Activation is skipped only when demo mode was already on and at least one demo id is
            // in the loaded list. If either condition fails, the examples are activated again.
            if (!wasDemoEnabled || !alreadyHasRegisteredDemoPros) {
                repository.activateDemoExamples()
            }

            // Only templates from pilotQuoteTemplates() whose id is not already present get
            // appended, so a template the user edited under the same id is kept.
            val existingQuoteIds = _quoteTemplates.value.map { it.id }.toSet()
            val missingPilotQuotes = pilotQuoteTemplates().filter { it.id !in existingQuoteIds }
            if (missingPilotQuotes.isNotEmpty()) {
                _quoteTemplates.value = _quoteTemplates.value + missingPilotQuotes
            }

            // Clears every radar and B2B filter that could hide the example professionals or
            // requests.
            radarCategoryFilter.value = null
            radarEmergencyOnly.value = false
            radarPostalCodeFilter.value = null
            b2bPostalCodeFilter.value = null
            // These only raise values and never lower them. For example, a distance of 8.0 becomes
            // 15.0, while 20.0 stays 20.0.
            if (maxDistanceFilter.value < 15.0) maxDistanceFilter.value = 15.0
            if (radarRadiusKm.value < 10.0) radarRadiusKm.value = 10.0
            if (proCoverageRadiusKm.value < 15.0) proCoverageRadiusKm.value = 15.0
            _selectedMapPro.value = null

            // A blank neighborhood name falls back to a generic phrase, so the status text never
            // shows an empty zone.
            val activeZone = _userLocation.value.neighborhoodName.ifBlank { "tu ubicación" }
            _gpsStatusMessage.value = "Ejemplo de proximidad activo: profesionales registrados visibles cerca de $activeZone."
        }
    }

    /**
     * Only stores the mode; the shown code does not read proSortMode anywhere else.
     */
    fun setProSortMode(mode: ProSortMode) { proSortMode.value = mode }

    /**
     * The repository decides the new state and returns whether the professional is now a favorite.
     * A child coroutine then hands that result to runFavoriteSync.
     */
    fun toggleFavorite(proId: String) {
        viewModelScope.launch {
            // With no session account, a fixed demo client email is used, so toggles still work in
            // demo mode.
            val clientEmail = _currentAccount.value?.email ?: "cliente@demo.example"
            val isNowFavorite = repository.toggleFavorite(proId, clientEmail)
            launch { runFavoriteSync(isNowFavorite, proId, clientEmail) }
        }
    }

    // --- FUNCIONES DE PREVI-SECURITY Y VALIDACIÓN LUHN ---

    private fun isLuhnValid(number: String): Boolean {
        // Spaces and dashes are removed so that grouped input such as "1234 5678-..." is checked
        // as one digit string.
        val cleanNumber = number.replace(" ", "").replace("-", "")
        // Any other character rejects the number. An empty string passes this check but fails the
        // length check below.
        if (!cleanNumber.all { it.isDigit() }) return false
        // Fewer than 13 digits is rejected before any checksum is computed.
        if (cleanNumber.length < 13) return false

        var sum = 0
        var alternate = false
        // Walks from the rightmost digit leftward. The rightmost digit is not doubled, and every
        // second digit after it is.
        for (i in cleanNumber.length - 1 downTo 0) {
            var n = cleanNumber[i].toString().toInt()
            if (alternate) {
                n *= 2
                if (n > 9) {
                    // For a doubled value above 9, n % 10 + 1 equals the sum of its digits. For
                    // example, 7 doubles to 14, which becomes 5.
                    n = (n % 10) + 1
                }
            }
            sum += n
            alternate = !alternate
        }
        // The number is valid only when the weighted sum is a multiple of 10, such as 40 but not
        // 43.
        return sum % 10 == 0
    }

    // Contador de intentos rechazados por seguridad
    private val _securityRejectCount = MutableStateFlow(0)

    /**
     * The default expiry and CVC are used when the caller leaves them out. The result comes back
     * through onResult from PayMonthlySubscriptionBlock.
     */
    fun payMonthlySubscription(
        tier: SubscriptionTier,
        cardNumber: String,
        cardHolder: String,
        cardExpiry: String = "12/28",
        cardCvc: String = "123",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Receives this view model so the helper can reach the repository and the account
            // state.
            PayMonthlySubscriptionBlock(cardNumber, cardHolder, cardExpiry, cardCvc, onResult, this@MainViewModel, tier).run(this)
        }
    }

    // Función demo para simular una suscripción vencida
    fun simulateSubscriptionOverdue(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val current = _currentAccount.value
            // A logged-in account with role "PRO" targets itself. Anyone else, including no
            // session, targets "pro_1".
            val targetProId = if (current?.id != null && current.role == "PRO") current.id else "pro_1"

            // The current account id may be null here when no one is logged in.
            repository.simulateSubscriptionOverdue(targetProId, current?.id)
            
            // Forzar que se propague a nivel local de la sesión explícitamente
            if (current != null) {
                // Reloads the account from the repository, so the session flow carries the overdue
                // state without waiting for another emission.
                repository.getAccountById(current.id)?.let { _currentAccount.value = it }
            }

            // Runs as a child coroutine, so the callback below is not blocked by the observation.
            launch { simulateSubscriptionOverdueAction(this@MainViewModel) }

            // Always reports success once the steps above have returned.
            onResult(true, "⚠️ Simulación activada: Cuota mensual vencida. La aplicación queda bloqueada hasta registrar el abono correspondiente.")
        }
    }

    /**
     * Unblocks a pro account and renews its subscription for the given number of months.
     */
    fun unblockAndRenewProSubscription(accountId: String?, months: Int, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            unblockAndRenewProSubscription(this, accountId, months, onResult)
        }
    }

    /**
     * Updates the availability status of the current pro (falls back to "pro_1").
     */
    fun setProAvailabilityStatus(status: com.example.data.model.ProAvailabilityStatus) {
        viewModelScope.launch {
            val account = _currentAccount.value
            val proId = if (account != null && (account.role == "PRO" || account.id.startsWith("usr_pro_") || account.id.startsWith("pro_"))) {
                account.id
            } else {
                "pro_1"
            }
            // Update individual pro entity in the repository
            repository.updateCurrentProAvailability(status, proId)

            // Follow-up update for the resolved pro, run as a child coroutine
            launch {
                setProAvailabilityStatusAction(this@MainViewModel, proId, status)
            }
        }
    }

    /**
     * Helper for UI to track selected professional to view in detail screen.
     */
    fun selectProfessional(pro: ProfessionalEntity?) {
        _selectedPro.value = pro
    }

    /**
     * Normalizes all possible cross-table IDs for seeded professionals.
     */
    fun resolveProAliases(proId: String): Set<String> {
        val clean = proId.trim()
        return when (clean) {
            "pro_1", "usr_pro_carlos" -> setOf("pro_1", "usr_pro_carlos")
            "pro_marcos", "usr_pro_marcos" -> setOf("usr_pro_marcos", "pro_marcos")
            else -> if (clean.isBlank()) emptySet() else setOf(clean)
        }
    }

    /**
     * Resolves a public professional profile information including certificates, policies, portfolios and reviews.
     */
    fun resolvePublicProfessionalInfo(
        pro: ProfessionalEntity,
        accounts: List<UserAccountEntity> = allAccounts.value,
        projects: List<BeforeAfterProjectEntity> = beforeAfterProjects.value,
        reviews: List<ReviewEntity> = allReviews.value
    ): PublicProfessionalProfileInfo {
        val aliases = resolveProAliases(pro.id)
        val matchedAccount = accounts.firstOrNull { 
            it.role == "PRO" && (aliases.contains(it.id) || it.name.equals(pro.name, ignoreCase = true)) 
        }

        val publicLicense = matchedAccount?.licenseOrCertificate?.trim()?.takeIf { it.isNotBlank() } ?: when (pro.id) {
            "pro_1" -> "Instalador RITE Oficial Nº 28/49102"
            "pro_2" -> "Instaladora Eléctrica Autorizada Categoría Especialista REBT"
            "pro_3" -> "Maestro Albañil & Rehabilitación Homologado REA"
            "pro_4" -> "Cerrajero Técnico Certificado UCES Seguridad 24h"
            "pro_5" -> "Aplicador Homologado Pinturas Técnicas y Decoración"
            "pro_6" -> "Técnico Frigorista Oficial RITE & Gases Fluorados"
            "pro_7" -> "Técnico Especialista en Jardinería, Poda y Riego"
            "pro_8" -> "Operador Certificado de Mantenimiento de Piscinas"
            "usr_pro_carlos" -> "Instalador RITE Oficial Nº 28/49102"
            "pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            "usr_pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            else -> "Acreditación Profesional Verificada (${pro.getServiceCategory().title})"
        }

        val publicInsuranceSummary = matchedAccount?.let {
            it.insurancePolicyRef.trim().takeIf { it1 -> it1.isNotBlank() }
                ?: it.liabilityInsuranceNumber.trim().takeIf { it1 -> it1.isNotBlank() }?.let { ref -> "Póliza RC Profesional: $ref" }
        } ?: when (pro.id) {
            "pro_1", "usr_pro_carlos" -> "AXA-RC-98472910 (Cobertura 500.000€)"
            "pro_marcos", "usr_pro_marcos" -> "ALLIANZ-RC-392817 (Cobertura 300.000€)"
            else -> "Seguro de Responsabilidad Civil Profesional Activo"
        }

        // Masks tax registration numbers before showing them publicly
        val publicTaxStatusBadge = matchedAccount?.taxRegistrationRef?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.replace(Regex("\\b[0-9A-Z]{8,9}[A-Z]?\\b"), "***")
        } ?: "Alta IAE / RETA Profesional Activo"

        val isKycVerified = matchedAccount?.let { it.kycStatus == "APPROVED" || it.verificationStatus.startsWith("VERIFIED") } ?: true

        // Correlate pro's portfolio projects and reviews
        val ownProjects = projects.filter { aliases.contains(it.proId) || (it.proId.isBlank() && it.proName.equals(pro.name, ignoreCase = true)) }.sortedWith(CreatedAtDescendingComparator())
        val proReviews = reviews.filter { aliases.contains(it.proId) }.sortedWith(TimestampDescendingComparator())

        // Fall back to a default schedule when the pro has none configured
        val scheduleText = pro.scheduleText.trim().takeIf { it.isNotBlank() } ?: when {
            pro.emergency24h -> "Urgencias 24h / 365 días • Citas Lunes a Domingo"
            else -> "Horario estándar: Lunes a Sábado (08:30 - 20:30)"
        }

        val warrantyText = pro.warrantyText.trim().takeIf { it.isNotBlank() } ?: "Garantía mínima legal de 6 meses por escrito (RD 1619/2012)"

        return PublicProfessionalProfileInfo(
            pro,
            publicLicense,
            publicInsuranceSummary,
            publicTaxStatusBadge,
            isKycVerified,
            scheduleText,
            warrantyText,
            "Presupuesto transparente • 0% comisiones añadidas al cliente",
            ownProjects,
            proReviews
        )
    }

    fun openEditProProfileDialog() {
        _showEditProProfileDialog.value = true
    }

    fun closeEditProProfileDialog() {
        _showEditProProfileDialog.value = false
    }

    fun resolveEditableProProfile(): Pair<ProfessionalEntity, String> {
        val acc = _currentAccount.value?.takeIf { it.role == "PRO" }
        val settings = proSettings.value ?: ProSettingsEntity()
        val targetProId = acc?.id ?: "usr_pro_marcos"
        val aliases = resolveProAliases(targetProId)
        val pro = allProfessionals.value.firstOrNull { p ->
            p.id in aliases || (acc != null && !acc.name.isNullOrBlank() && p.name.equals(acc.name, ignoreCase = true))
        } ?: ProfessionalEntity(
            id = acc?.id ?: "usr_pro_marcos",
            name = acc?.name?.takeIf { it.isNotBlank() } ?: settings.proName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado",
            businessName = acc?.businessName?.takeIf { it.isNotBlank() } ?: settings.businessName?.takeIf { it.isNotBlank() } ?: "Servicios del Hogar",
            category = acc?.category?.takeIf { it.isNotBlank() } ?: settings.specialty?.takeIf { it.isNotBlank() } ?: "plumbing",
            tier = acc?.trialTier?.takeIf { it.isNotBlank() } ?: settings.subscriptionTier,
            rating = 5.0,
            reviewCount = 0,
            distanceKm = 1.5,
            hourlyRate = acc?.hourlyRate?.takeIf { it > 0.0 } ?: 35.0,
            completedJobs = 0,
            phone = acc?.phone ?: "",
            emergency24h = acc?.emergency24h ?: true,
            bio = acc?.bio?.takeIf { it.isNotBlank() } ?: "Profesional verificado en SOLUHOGAR con 0% comisiones.",
            neighborhood = acc?.neighborhood?.takeIf { it.isNotBlank() } ?: _userLocation.value.neighborhoodName?.takeIf { it.isNotBlank() } ?: "Madrid Centro",
            postalCode = acc?.postalCode?.takeIf { it.isNotBlank() } ?: _userLocation.value.postalCode,
            availabilityStatus = settings.availabilityStatus
        )
        // The account's own credential wins; otherwise a default per known professional id
        val displayCert = acc?.licenseOrCertificate?.trim()?.takeIf { it.isNotBlank() } ?: when {
            pro.id == "pro_1" -> "Instalador RITE Oficial Nº 28/49102"
            pro.id == "usr_pro_carlos" -> "Instalador RITE Oficial Nº 28/49102"
            pro.id == "pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            pro.id == "usr_pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            else -> "Acreditación Profesional Verificada (${pro.getServiceCategory().title})"
        }
        return pro to displayCert
    }

    fun saveProfessionalPublicProfile(
        name: String,
        businessName: String,
        category: String,
        phone: String,
        neighborhood: String,
        postalCode: String,
        hourlyRate: Double,
        emergency24h: Boolean,
        bio: String,
        tagline: String,
        profileThemeId: String,
        scheduleText: String,
        warrantyText: String,
        highlights: String,
        licenseOrCertificate: String,
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            val acc = _currentAccount.value?.takeIf { it.role == "PRO" }
            val targetProId = acc?.id ?: _selectedPro.value?.id ?: "usr_pro_marcos"
            val aliases = resolveProAliases(targetProId) +
                resolveProAliases(_selectedPro.value?.id ?: "")
            val result = repository.saveProfessionalPublicProfile(
                accountId = acc?.id,
                proIdAliases = aliases,
                name = name,
                businessName = businessName,
                category = category,
                phone = phone,
                neighborhood = neighborhood,
                postalCode = postalCode,
                hourlyRate = hourlyRate,
                emergency24h = emergency24h,
                bio = bio,
                tagline = tagline,
                profileThemeId = profileThemeId,
                scheduleText = scheduleText,
                warrantyText = warrantyText,
                highlights = highlights,
                licenseOrCertificate = licenseOrCertificate
            )
            result.account?.let { updatedAcc ->
                _currentAccount.value = updatedAcc
                persistActiveSession(updatedAcc, _currentRole.value)
            }
            _selectedPro.value?.let { selected ->
                if (selected.id in aliases || selected.id == result.professional.id) {
                    _selectedPro.value = result.professional
                }
            }
            _showEditProProfileDialog.value = false
            launch { syncProfessionalPublicProfile(result) }
            onResult(true, "✅ Perfil público actualizado y sincronizado con Firebase.")
        }
    }

    /*
     * Keeps the home-services screen state: the current role and account, repository data turned into
     * StateFlows, and flags that show or hide dialogs. Repository flows are shared through stateIn
     * with a five-second WhileSubscribed window, so the upstream stops soon after the last collector
     * leaves, and each value stays at its initial default until something collects it.
     * selectProfessionalById reads snapshots of those flows to fill the selected professional.
     */

    // Selects a known professional by id or name; otherwise builds one from a PRO account or from the fallbacks.
    fun selectProfessionalById(proId: String, fallbackName: String? = null, fallbackCategory: String? = null) {
        // Every id in this set counts as the same professional, both for matching entities and
        // accounts and for counting reviews.
        val aliases = resolveProAliases(proId)

        // Reads the current snapshot, not a collected stream, so if no collector has started
        // allProfessionals it is still an empty list and the search falls through to accounts and
        // fallbacks. A name match counts only when fallbackName is non-blank and ignores case.
        val professional = allProfessionals.value.find {
            aliases.contains(it.id) || (!fallbackName.isNullOrBlank() && it.name.equals(fallbackName, ignoreCase = true))
        }

        if (professional != null) {
            _selectedPro.value = professional
            return
        }

        // Only accounts whose role string is exactly "PRO" can stand in for a professional.
        val matchingAccount = allAccounts.value.find {
            it.role == "PRO" &&
                (aliases.contains(it.id) || (!fallbackName.isNullOrBlank() && it.name.equals(fallbackName, ignoreCase = true)))
        }

        // Builds the entity from the account and uses a default for each blank or non-positive
        // field: an hourlyRate of 0.0 gives basePrice 35.0, and a blank category uses
        // fallbackCategory, then "plumbing".
        _selectedPro.value = if (matchingAccount != null) {
            ProfessionalEntity(
                id = matchingAccount.id,
                name = matchingAccount.name,
                businessName = matchingAccount.businessName.takeIf { it.isNotBlank() } ?: "${matchingAccount.name} Servicios",
                category = matchingAccount.category.takeIf { it.isNotBlank() } ?: fallbackCategory ?: "plumbing",
                tier = matchingAccount.trialTier.takeIf { it.isNotBlank() } ?: "BASIC",
                rating = 5.0,
                reviewCount = allReviews.value.count { review -> aliases.contains(review.proId) },
                distanceKm = 2.0,
                hourlyRate = matchingAccount.hourlyRate.takeIf { it > 0.0 } ?: 35.0,
                completedJobs = 1,
                phone = matchingAccount.phone,
                emergency24h = matchingAccount.emergency24h,
                bio = matchingAccount.bio.takeIf { it.isNotBlank() } ?: "Profesional verificado en CASAFIX.",
                neighborhood = matchingAccount.neighborhood.takeIf { it.isNotBlank() } ?: "Zona local",
                postalCode = matchingAccount.postalCode,
                availabilityStatus = "AVAILABLE"
            )
        } else {
            // Used when neither list matches. A blank proId becomes "pro_1", and a fallbackName of
            // "  " is blank, so name becomes "Profesional Verificado".
            ProfessionalEntity(
                id = proId.ifBlank { "pro_1" },
                name = fallbackName?.ifBlank { "Profesional Verificado" } ?: "Profesional Verificado",
                businessName = "${fallbackName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado"} • Servicios del Hogar",
                category = fallbackCategory?.takeIf { it.isNotBlank() } ?: "plumbing",
                tier = "BASIC",
                rating = 4.9,
                reviewCount = allReviews.value.count { review -> aliases.contains(review.proId) },
                distanceKm = 2.0,
                hourlyRate = 35.0,
                completedJobs = 12,
                phone = "",
                emergency24h = true,
                bio = "Profesional verificado en CASAFIX con garantía de servicio y 0% comisiones.",
                neighborhood = "Tu zona de servicio",
                postalCode = userLocation.value.postalCode,
                availabilityStatus = "AVAILABLE"
            )
        }
    }

    fun openNotificationCenter() {
        _showNotificationCenterDialog.value = true
    }

    fun closeNotificationCenter() {
        _showNotificationCenterDialog.value = false
    }

    /**
     * The child launch starts only after markNotificationAsRead returns, so markNotificationAsReadImpl
     * sees the notification already marked. It runs as a child of the outer coroutine, so
     * cancelling viewModelScope cancels both.
     */
    fun markNotificationAsRead(id: String) {
        viewModelScope.launch {
            repository.markNotificationAsRead(id)
            launch {
                markNotificationAsReadImpl(id)
            }
        }
    }

    fun markAllNotificationsAsRead() {
        viewModelScope.launch {
            // The target role is worked out from current values when the coroutine starts, with
            // the same precedence as the notification flows.
            val targetRole = when {
                _currentAccount.value?.role == "ADMIN" || _currentRole.value == UserRole.EXECUTIVE_DASHBOARD -> "ADMIN"
                _currentAccount.value?.role == "PRO" || _currentRole.value == UserRole.B2B_PRO -> "PRO"
                else -> "CLIENT"
            }
            repository.markAllNotificationsAsRead(targetRole)
            // Launched after markAllNotificationsAsRead finishes, so the follow-up runs only once
            // the bulk update is done.
            launch {
                mainViewModelMarkAllNotificationsAsRead()
            }
        }
    }

    fun openAddBeforeAfterProjectDialog() {
        _showAddBeforeAfterProjectDialog.value = true
    }

    fun closeAddBeforeAfterProjectDialog() {
        _showAddBeforeAfterProjectDialog.value = false
    }

    fun addBeforeAfterProject(
        title: String,
        category: String,
        description: String,
        beforeUrl: String,
        afterUrl: String,
        duration: String,
        cost: String,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val currentSettings = proSettings.value ?: ProSettingsEntity()

            // Upload images if an upload service is configured, else keep the original URI
            val proceededBeforeUrl = beforeUrl.trim().ifBlank { null }?.let { uri ->
                com.example.data.remote.ExternalServiceConnectors.uploadImageUriIfConfigured(context, uri) ?: uri
            } ?: ""

            val proceededAfterUrl = afterUrl.trim().ifBlank { null }?.let { uri ->
                com.example.data.remote.ExternalServiceConnectors.uploadImageUriIfConfigured(context, uri) ?: uri
            } ?: ""

            val project = BeforeAfterProjectEntity(
                id = UUID.randomUUID().toString(),
                proId = _currentAccount.value?.id ?: "pro_1",
                proName = currentSettings.proName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado",
                title = title.trim(),
                category = category,
                description = description.trim(),
                beforeImageUrl = proceededBeforeUrl,
                afterImageUrl = proceededAfterUrl,
                durationText = duration.trim().ifBlank { "1 Día" },
                costText = cost.trim().ifBlank { "120 €" }
            )

            // Save project in repository
            repository.addBeforeAfterProject(project)

            // Notify about the new project in the background
            launch {
                AddBeforeAfterProjectSync(this@MainViewModel, project)()
            }

            _showAddBeforeAfterProjectDialog.value = false
            onDone()
        }
    }

    fun openEscrowDepositDialog(quote: com.example.data.local.QuoteEntity) {
        _escrowTargetQuote.value = quote
    }

    fun closeEscrowDepositDialog() {
        _escrowTargetQuote.value = null
    }

    fun depositEscrow(
        quoteId: String,
        paymentMethod: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Check quote exists
            val quote = repository.getQuoteById(quoteId)

            // Process gateway payment checkout
            val gatewayRes = if (quote != null) {
                com.example.data.remote.ExternalServiceConnectors.requestPaymentCheckout(
                    amountEur = quote.totalCost,
                    concept = "Depósito en Garantía SOLUHOGAR (${quote.proName})",
                    referenceId = quoteId,
                    customerEmail = _currentAccount.value?.email ?: "cliente@mail.example",
                    paymentChannel = paymentMethod
                )
            } else {
                com.example.data.remote.GatewayCheckoutResult.LocalFallback("Sin presupuesto")
            }

            if (gatewayRes is com.example.data.remote.GatewayCheckoutResult.Error) {
                onResult(false, gatewayRes.message)
                return@launch
            }

            if (gatewayRes is com.example.data.remote.GatewayCheckoutResult.CheckoutLaunched) {
                _pendingGatewayCheckoutUrl.value = gatewayRes.checkoutUrl
            }

            val success = repository.depositEscrowForQuote(quoteId, paymentMethod)
            if (success) {
                // Queue for sync when offline, else sync right away
                if (quote != null && com.example.data.offline.OfflineSyncManager.isOffline()) {
                    com.example.data.offline.OfflineSyncManager.enqueueAction(
                        actionType = com.example.data.offline.OfflineActionType.SIGN_ACCEPT_QUOTE,
                        title = "Depósito en Garantía Escrow",
                        summary = "Presupuesto $quoteId • ${quote.requestId}",
                        payloadJson = """{"id":"$quoteId","requestId":"${quote.requestId}"}"""
                    )
                } else if (quote != null) {
                    launch { DepositEscrowWork(this@MainViewModel, quoteId, quote).invoke() }
                }
                _escrowTargetQuote.value = null
                
                val gwString = when (gatewayRes) {
                    is com.example.data.remote.GatewayCheckoutResult.CheckoutLaunched -> " Pasarela web abierta (${gatewayRes.transactionId})."
                    is com.example.data.remote.GatewayCheckoutResult.DirectConfirmed -> " Autorización ${gatewayRes.transactionId}."
                    else -> ""
                }
                onResult(true, "🔒 ¡Pago depositado en Garantía SoluHogar con éxito!$gwString El dinero queda asegurado hasta tu confirmación final.")
            } else {
                onResult(false, "No se pudo procesar el depósito en garantía.")
            }
        }
    }

    /*
     * Holds the session account, platform bank account, fiscal selection and dialog flags as
     * StateFlows, and drives two quote actions: releasing escrow to the professional and confirming a
     * client's digital signature. Both actions run in viewModelScope, call the repository, start
     * follow-up work in child coroutines and report back through onResult with a success flag and a
     * user-facing message. Signing may first validate an identity document and attach it to the
     * current account, which refreshes _currentAccount before the quote is signed. The signature
     * dialog is opened by setting signatureTargetQuote and is cleared either explicitly or after a
     * successful signature.
     */

    fun releaseEscrowToPro(
        quoteId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The bank account label is passed only when an account is loaded and reports
            // isConfigured; in every other case the release receives null.
            val bankAccount = _platformBankAccount.value?.takeIf { it.isConfigured }?.shortSummaryLabel()
            // The quote is read before the release, so the follow-up receives the quote as it was
            // before the release changed it.
            val quote = repository.getQuoteById(quoteId)
            val success = repository.releaseEscrowToPro(
                quoteId = quoteId,
                releaseToPlatformBankAccount = bankAccount,
                fiscalTaxType = _selectedFiscalTaxType.value,
                fiscalTaxRate = _selectedFiscalTaxRate.value
            )
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                if (quote != null) {
                    // The follow-up runs in a child coroutine, so the success callback does not
                    // wait for it, while the lifecycle sync above finishes before the callback.
                    launch { ReleaseEscrowBlock(this@MainViewModel, quote).execute() }
                }
                onResult(true, "✅ Pago liberado al profesional con satisfacción. Se ha generado la factura oficial con garantía de 6 meses.")
            } else {
                onResult(false, "No se pudo liberar el pago del depósito en garantía.")
            }
        }
    }

    fun openDigitalSignatureDialog(quote: QuoteEntity) {
        _signatureTargetQuote.value = quote
    }

    fun closeDigitalSignatureDialog() {
        _signatureTargetQuote.value = null
    }

    fun confirmDigitalSignature(
        quoteId: String,
        signatureData: String,
        signerDocumentId: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val currentAcc = _currentAccount.value
            // When a document is supplied, it must pass validation or signing stops. Without one,
            // the current account's dni is used, or an empty string if no account is loaded.
            val normalizedSignerDoc = if (signerDocumentId.isNotBlank()) {
                val docCheck = ClientAutoVerificationEngine.validateIdentityDocument(signerDocumentId)
                if (!docCheck.isValid) {
                    onResult(false, docCheck.message)
                    return@launch
                }
                // A document is attached only to an account that has none yet, and only if no
                // other account already owns it. An existing owner with the same id is accepted.
                if (currentAcc != null && currentAcc.dni.isBlank()) {
                    val existingDocOwner = repository.getAccountByDni(docCheck.normalizedDocument)
                    if (existingDocOwner != null && existingDocOwner.id != currentAcc.id) {
                        onResult(false, "El documento '${docCheck.normalizedDocument}' ya está asociado a otra cuenta.")
                        return@launch
                    }
                    repository.updateAccountDocumentId(currentAcc.id, docCheck.normalizedDocument)
                    val refreshed = repository.getAccountById(currentAcc.id)
                    if (refreshed != null) {
                        _currentAccount.value = refreshed
                        // The refreshed account is pushed to the cloud only when a non-blank cloud
                        // user id exists.
                        if (cloudSyncRepository.currentUid()?.isNotBlank() == true) {
                            launch { NormalizedSignerDocSync(this@MainViewModel, refreshed).execute() }
                        }
                    }
                }
                docCheck.normalizedDocument
            } else {
                currentAcc?.dni.orEmpty()
            }

            val quote = repository.getQuoteById(quoteId)
            // A non-blank document is appended to the signature data, so "abc" with document "123"
            // is stored as "abc|DOC:123".
            val enrichedSignature = if (normalizedSignerDoc.isNotBlank()) {
                "$signatureData|DOC:$normalizedSignerDoc"
            } else {
                signatureData
            }
            val success = repository.signAndAcceptQuote(quoteId, enrichedSignature)
            if (success) {
                quote?.let {
                    // When offline, the acceptance is queued with the quote id and requestId as
                    // its payload; when online, the follow-up runs directly. If the quote was not
                    // found, neither of these happens.
                    if (OfflineSyncManager.isOffline()) {
                        OfflineSyncManager.enqueueAction(
                            actionType = OfflineActionType.SIGN_ACCEPT_QUOTE,
                            title = "Firma Digital de Presupuesto",
                            summary = "Presupuesto $quoteId aceptado",
                            payloadJson = """{"id":"$quoteId","requestId":"${it.requestId}"}"""
                        )
                    } else {
                        launch { ConfirmDigitalSignatureQuoteUpdate(this@MainViewModel, quoteId, it).execute() }
                    }
                }
                // The dialog is cleared only on success, so a failed signature leaves it open for
                // another attempt.
                _signatureTargetQuote.value = null
                onResult(true, "✍️ ¡Presupuesto aceptado y firmado digitalmente! Registro legal completado conforme a la Ley de Consumidores.")
            } else {
                onResult(false, "No se pudo registrar la firma digital.")
            }
        }
    }

    fun openProKycDialog() {
        _showProKycDialog.value = true
    }

    fun closeProKycDialog() {
        _showProKycDialog.value = false
    }

    fun submitProKyc(
        dniRef: String,
        taxRef: String,
        insuranceRef: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val acc = _currentAccount.value
            val success = repository.submitProKyc(acc?.id, dniRef, taxRef, insuranceRef)
            if (success) {
                _showProKycDialog.value = false
                if (acc != null) {
                    val updated = repository.getAccountById(acc.id)
                    if (updated != null) {
                        _currentAccount.value = updated
                    }
                }
                launch {
                    runProKycSync()
                }
                onResult(true, "📄 Documentación enviada para revisión por la administración. Te notificaremos en cuanto sea validada.")
            } else {
                onResult(false, "Error al enviar la documentación.")
            }
        }
    }

    fun reviewProKycByAdmin(accountId: String, approve: Boolean, notes: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede validar la documentación.")
                return@launch
            }
            val success = repository.reviewProKyc(accountId, approve, notes)
            if (success) {
                launch {
                    reviewProKycByAdminBody(accountId)
                }
                onResult(true, if (approve) "✅ Documentación aprobada. El profesional ya luce el sello oficial." else "⚠️ Documentación rechazada con observaciones.")
            } else {
                onResult(false, "No se pudo actualizar el estado de verificación.")
            }
        }
    }

    fun openDisputeDialog(quote: QuoteEntity) {
        _disputeTargetQuote.value = quote
    }

    fun closeDisputeDialog() {
        _disputeTargetQuote.value = null
    }

    fun submitDispute(quoteId: String, reason: String, notes: String, evidenceUrl: String? = null, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.openQuoteDispute(quoteId, reason, notes, evidenceUrl)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _disputeTargetQuote.value = null
                onResult(true, "⚠️ Disputa registrada formalmente. Fondos retenidos bajo arbitraje de la Dirección de CasaServ.")
            } else {
                onResult(false, "No se pudo registrar la disputa.")
            }
        }
    }

    fun openProDefenseDialog(quote: QuoteEntity) {
        _proDefenseTargetQuote.value = quote
    }

    fun closeProDefenseDialog() {
        _proDefenseTargetQuote.value = null
    }

    fun submitProAntiFraudDefense(quoteId: String, defenseNotes: String, evidenceUrl: String? = null, requestInsuranceCoverage: Boolean = true, abuseCategory: String = "", onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.submitProAntiFraudDefense(quoteId, defenseNotes, evidenceUrl, requestInsuranceCoverage, abuseCategory)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _proDefenseTargetQuote.value = null
                onResult(true, "🛡️ Alegaciones y pruebas registradas. El Seguro Antifraude CasaServ protege tu cobro bajo peritaje.")
            } else {
                onResult(false, "Indica el detalle técnico de cómo se completó el trabajo.")
            }
        }
    }

    fun resolveDispute(quoteId: String, resolution: String, adminNotes: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede resolver disputas.")
                return@launch
            }
            val success = repository.resolveQuoteDispute(quoteId, resolution, adminNotes)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                val msg = if (resolution == "PRO_INSURANCE_COVERED") {
                    "🛡️ Seguro Antifraude activado: pago 100% protegido al profesional y cliente sancionado."
                } else {
                    "⚖️ Disputa resuelta y fondos liquidados según dictamen."
                }
                onResult(true, msg)
            } else {
                onResult(false, "Error al resolver la disputa.")
            }
        }
    }

    /*
     * Holds screen state for the warranty-claim and callout-fee dialogs and the user's language and
     * fiscal settings as StateFlows, and runs repository actions for warranty claims, professional
     * transit and arrival, callout fees and the fiscal regime. Settings are read from a private
     * SharedPreferences when the ViewModel is built and written back on every change, so each flow and
     * its stored key hold the same value. Action methods launch in viewModelScope, await the
     * repository result, start the matching notify call in a child coroutine without waiting for it,
     * then update dialog state and report a success flag and a Spanish message through onResult.
     */

    fun openWarrantyDialog(quote: QuoteEntity) { _warrantyTargetQuote.value = quote }
    fun closeWarrantyDialog() { _warrantyTargetQuote.value = null }

    // Warranty Claim dialog
    fun openWarrantyClaimDialog(quote: QuoteEntity) {
        _warrantyClaimTargetQuote.value = quote
    }
    fun closeWarrantyClaimDialog() {
        _warrantyClaimTargetQuote.value = null
    }
    /**
     * On success the quote lifecycle is synced and the dialog is closed before onResult runs. On
     * failure the dialog stays open with its quote, so the user can try again.
     */
    fun submitWarrantyClaim(quoteId: String, description: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.claimWarrantyReview(quoteId, description)
            if (success) {
                syncQuoteLifecycleOrQueue(quoteId)
                _warrantyClaimTargetQuote.value = null
                onResult(true, "🛡️ Solicitud de revisión sin coste enviada al profesional conforme a la garantía legal.")
            } else {
                onResult(false, "No se pudo registrar la reclamación en garantía.")
            }
        }
    }

    // Digital Arrival Tracking
    fun startProTransit(quoteId: String, etaMinutes: Int, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.startProTransit(quoteId, etaMinutes)
            if (success) {
                // The notify call runs in a child coroutine, so the local notification and
                // onResult do not wait for it to finish.
                launch {
                    ProTransitSync(this@MainViewModel, quoteId).run()
                }
                // Local system notification
                com.example.util.SystemNotificationHelper.showLocalNotification(
                    getApplication(),
                    "🚗 Técnico en camino (~$etaMinutes min)",
                    "Tu profesional ya se desplaza hacia tu domicilio. Prepara tu PIN de puerta."
                )
                onResult(true, "🚗 Desplazamiento iniciado. El cliente ha recibido la alerta con ETA de ~$etaMinutes minutos.")
            } else {
                onResult(false, "No se pudo actualizar el estado de trayecto.")
            }
        }
    }

    fun markProArrived(quoteId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val success = repository.markProArrived(quoteId)
            if (success) {
                launch {
                    markProArrivedImpl(quoteId)
                }
                com.example.util.SystemNotificationHelper.showLocalNotification(
                    getApplication(),
                    "📍 Tu Profesional está en la puerta",
                    "El técnico ha llegado. Verifica su identidad con el PIN de seguridad en SOLUHOGAR."
                )
                onResult(true, "📍 Llegada notificada al cliente al domicilio.")
            } else {
                onResult(false, "No se pudo actualizar el estado de llegada.")
            }
        }
    }

    /**
     * The stored value is whatever code AppLocalization resolves, not the raw argument. The chat
     * language is matched to it ignoring case, and if nothing matches the previous chat language
     * is kept.
     */
    fun setAppLanguage(lang: String) {
        val normalized = AppLocalization.getLanguage(lang).code
        _appLanguage.value = normalized
        authPrefs.edit().putString("app_language", normalized).apply()
        // Also adjust chat sender language
        val matchedChatLang = com.example.data.model.ChatLanguage.entries.find {
            it.code.equals(normalized, ignoreCase = true)
        }
        if (matchedChatLang != null) {
            _chatSenderLanguage.value = matchedChatLang
        }
    }

    fun openCalloutFeeDialog() { _showCalloutFeeDialog.value = true }
    fun closeCalloutFeeDialog() { _showCalloutFeeDialog.value = false }

    /**
     * The repository result is not checked, so onResult reports true whenever the call returns
     * without throwing. String.format uses the default locale: fee 12.5 with deductible true gives
     * "12.50 € (Deducible al aceptar)", or "12,50" under a Spanish locale.
     */
    fun updateCalloutFee(fee: Double, deductible: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            repository.updateCalloutFee(fee, deductible)
            launch {
                syncCalloutFeeSettings()
            }
            _showCalloutFeeDialog.value = false
            onResult(true, "Tarifa de desplazamiento actualizada: %.2f € (%s).".format(fee, if (deductible) "Deducible al aceptar" else "No deducible"))
        }
    }

    fun updateFiscalIrpfRate(irpfRate: Double) {
        val cleanIrpf = irpfRate.coerceIn(0.0, 0.45)
        _selectedFiscalIrpfRate.value = cleanIrpf
        authPrefs.edit().putFloat("fiscal_irpf_rate", cleanIrpf.toFloat()).apply()
    }

    /**
     * The stored code is regime.code, not the raw taxType. A null taxRate takes the regime
     * default, and a rate of 0.6 is clamped to 0.50. The flows and prefs change at once, before
     * the repository call runs, and are not rolled back if that call fails.
     */
    fun updateFiscalTaxRegime(taxType: String, taxRate: Double? = null) {
        val regime = FiscalTaxRegime.fromCode(taxType)
        val resolvedRate = (taxRate ?: regime.defaultRate).coerceIn(0.0, 0.50)
        _selectedFiscalTaxType.value = regime.code
        _selectedFiscalTaxRate.value = resolvedRate
        authPrefs.edit()
            .putString("fiscal_tax_type", regime.code)
            .putFloat("fiscal_tax_rate", resolvedRate.toFloat())
            .apply()
        viewModelScope.launch {
            repository.updateFiscalTax(regime.code, resolvedRate)
            launch {
                notifyFiscalTaxRegimeUpdated()
            }
        }
    }

    /*
     * Holds the state behind the main screens and builds two CSV exports for tax filing. One export
     * turns a professional's quotes into a fiscal ledger, working back from the charged totals. The
     * other writes stored invoices row by row, filling blank fields with defaults. The rest is UI
     * state kept in StateFlows: the create-request sheet and its prefill fields, attached media, a
     * fullscreen preview, and the quote targeted by a job completion report. openCreateRequest reads
     * the current account and location to prefill the postal code, so those flows should be set before
     * the sheet opens.
     */

    // --- COMPLIANCE & LEGAL FLOW ---
    fun generateFiscalBookCsv(proQuotes: List<QuoteEntity>, taxType: String, taxRate: Double, irpfRate: Double): String {
        // Calcular valores dinamicos para generación fiscal real
        val regime = FiscalTaxRegime.fromCode(taxType)
        // The catalog writes a decimal comma (9,5); the CSV takes a dot, as its amounts do, so the
        // rate stays one column.
        val formattedVat = FiscalTaxCatalog.formatPercentNumber(taxRate).replace(',', '.')
        // IRPF is clamped to 0..0.45, so 0.6 becomes 0.45 and a negative rate becomes 0.
        val validIrpfRate = irpfRate.coerceIn(0.0, 0.45)
        val formattedIrpf = FiscalTaxCatalog.formatPercentNumber(validIrpfRate).replace(',', '.')
        // Rates are fractions: 0.21 gives divisor 1.21. Negative VAT counts as 0, so the divisor
        // is never below 1.
        val divisor = taxRate.coerceAtLeast(0.0) + 1.0

        // NIF & Fiscal Address extraction
        val pro = proSettings.value
        val account = _currentAccount.value
        // A blank nifCif falls back to dniDocumentRef. A null or blank account value falls back to
        // the settings' dniDocumentRef, then to a placeholder.
        val proNifCif = account?.nifCif?.ifBlank { account.dniDocumentRef }?.takeIf { it.isNotBlank() }
            ?: pro?.dniDocumentRef?.takeIf { it.isNotBlank() }
            ?: "Pendiente acreditación"

        // Neighborhood is preferred. Otherwise postal code 28001 yields "CP 28001 (España)", and
        // with neither the address is "España".
        val proAddress = account?.neighborhood?.takeIf { it.isNotBlank() }
            ?: account?.postalCode?.takeIf { it.isNotBlank() }?.let { "CP $it (España)" }
            ?: "España"

        val sb = java.lang.StringBuilder()
        sb.append("ID_PRESUPUESTO,FECHA,CLIENTE,CONCEPTO,REGIMEN_IMPUESTO,TIPO_IMPUESTO_PCT,BASE_IMPONIBLE,CUOTA_IMPUESTO,TOTAL_COBRADO,METODO_PAGO,ESTADO_ESCROW,GARANTIA_HASTA,NIF_EMISOR,DOMICILIO_EMISOR,TIPO_IRPF_PCT,CUOTA_IRPF,NETO_GESTORIA\n")
        // The pattern has day first, and Date(Long) takes epoch milliseconds, so createdAt and
        // warrantyValidUntil are read as millis.
        val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES"))
        
        proQuotes.forEach { q ->
            val dateStr = dateFormat.format(java.util.Date(q.createdAt))
            // Works back from the total, which already includes the tax. With total 121, VAT 0.21
            // and IRPF 0.15: base 100, tax 21, IRPF 15, net 106.
            val baseImp = q.totalCost / divisor
            val cuotaImp = q.totalCost - baseImp
            val cuotaIrpf = baseImp * validIrpfRate
            // Net is the total minus IRPF withheld on the base, not the base itself.
            val netoGestoria = q.totalCost - cuotaIrpf
            val warrantyStr = if (q.warrantyValidUntil != null) dateFormat.format(java.util.Date(q.warrantyValidUntil)) else "N/A"
            
            // Every row gets the same fixed client name.
            val clientName = "Cliente ExampleApp"
            val escrow = q.escrowStatus
            // A blank payment method is written as "Directo".
            val method = q.escrowPaymentMethod.ifBlank { "Directo" }
            
            // The message is part of the format pattern, so its '%' signs are escaped
            sb.append("${q.id},${dateStr},${clientName},\"${q.message.replace("\"", "'").replace("%", "%%")}\",${regime.code},${formattedVat}%%,%.2f,%.2f,%.2f,%s,%s,%s,\"%s\",\"%s\",${formattedIrpf}%%,%.2f,%.2f\n".format(
                Locale.US, baseImp, cuotaImp, q.totalCost, method, escrow, warrantyStr, proNifCif.replace("\"", "'"), proAddress.replace("\"", "'"), cuotaIrpf, netoGestoria
            ))
        }
        return sb.toString()
    }

    /**
     * Writes one CSV row per invoice under a 26-column header. Amounts are taken as stored and
     * never recomputed.
     */
    fun generateGestorInvoicesCsv(invoices: List<InvoiceEntity>): String {
        val sb = java.lang.StringBuilder()
        sb.append("SERIE,NUMERO_CORRELATIVO,ID_FACTURA,FECHA_EXPEDICION,FECHA_OPERACION,EMISOR_NOMBRE,EMISOR_NIF_CIF,EMISOR_DOMICILIO_FISCAL,RECEPTOR_NOMBRE,RECEPTOR_NIF_DNI,RECEPTOR_DOMICILIO,CONCEPTO,MANO_OBRA,MATERIALES,BASE_IMPONIBLE,REGIMEN_IMPUESTO,TIPO_IMPUESTO_PCT,CUOTA_IMPUESTO,TIPO_IRPF_PCT,CUOTA_IRPF,TOTAL_FACTURA,MEDIO_PAGO,IBAN_COBRO,ESTADO,GARANTIA_MESES,CODIGO_VERIFACTU\n")
        invoices.forEach { inv ->
            val regime = FiscalTaxRegime.fromCode(inv.taxType)
            // Rates are formatted by the catalog, with a dot for its decimal comma, and a literal
            // '%' is appended in the row pattern.
            val vatPct = FiscalTaxCatalog.formatPercentNumber(inv.vatRate).replace(',', '.')
            val irpfPct = FiscalTaxCatalog.formatPercentNumber(inv.irpfRate).replace(',', '.')
            
            // Blank fields get defaults. The issue date falls back to the payment date, and the
            // operation date falls back to the resolved issue date, so both end up with the
            // payment date when blank.
            val safeSeries = inv.invoiceSeries.ifBlank { "FAC-2026" }
            val safeIssueDate = inv.issueDate.ifBlank { inv.paymentDate }
            val safeOpDate = inv.operationDate.ifBlank { safeIssueDate }
            val safeProAddr = inv.proAddress.ifBlank { "España (ExampleApp)" }
            val safeClientTaxId = inv.clientTaxId.ifBlank { "Consumidor Final" }
            val safeIban = inv.paymentAccountIban.ifBlank { inv.paymentMethod }
            // With no stored code, one is built from the last five characters of the id.
            val safeVerifactu = inv.verifactuCode.ifBlank { "VF-2026-${inv.id.takeLast(5)}" }
            
            // Locale.US keeps a dot as the decimal separator, so commas inside amounts never split
            // columns. The 26 placeholders match the header in order. Quoted text has its double
            // quotes turned into single quotes so a value cannot end its field early. The
            // sequential number is raised to at least 1.
            val row = java.lang.String.format(java.util.Locale.US,
                "\"%s\",%d,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",%.2f,%.2f,%.2f,%s,%s%%,%.2f,%s%%,%.2f,%.2f,\"%s\",\"%s\",\"%s\",%d,\"%s\"\n",
                safeSeries.replace("\"", "'"), inv.sequentialNumber.coerceAtLeast(1), inv.id.replace("\"", "'"),
                safeIssueDate.replace("\"", "'"), safeOpDate.replace("\"", "'"),
                inv.proBusinessName.ifBlank { inv.proName }.replace("\"", "'"), inv.proTaxId.replace("\"", "'"),
                safeProAddr.replace("\"", "'"), inv.clientName.replace("\"", "'"),
                safeClientTaxId.replace("\"", "'"), inv.clientAddress.replace("\"", "'"),
                inv.serviceTitle.replace("\"", "'"), inv.laborCost, inv.materialsCost,
                inv.subtotal, regime.code, vatPct, inv.vatAmount, irpfPct, inv.irpfAmount, inv.total,
                inv.paymentMethod.replace("\"", "'"), safeIban.replace("\"", "'"), inv.status.replace("\"", "'"),
                inv.warrantyMonths, safeVerifactu.replace("\"", "'")
            )
            sb.append(row)
        }
        return sb.toString()
    }

    /**
     * A prefill overwrites title, category, description, urgency and budget. Without one, the
     * previous values stay. The budget becomes the estimate's minimum as text.
     */
    fun openCreateRequest(prefill: DiagnosticResult? = null) {
        if (prefill != null) {
            requestCategory = prefill.category
            requestTitle = prefill.suggestedTitle
            requestDescription = prefill.problemSummary
            requestUrgency = prefill.recommendedUrgency
            requestBudget = prefill.estimatedCostMin.toString()
        }
        // LIVE AUTOFILL: Pre-fill request postal code from the user's saved profile/geolocation
        val profilePostalCode = _currentAccount.value?.postalCode ?: ""
        // The profile's postal code wins after normalizing. If it is blank, the geolocated one is
        // used.
        requestPostalCode = LocationHelper.normalizePostalCode(profilePostalCode)
            .ifBlank { LocationHelper.normalizePostalCode(_userLocation.value.postalCode) }
        // Reset attached photos when opening a fresh request sheet
        _requestMediaUris.value = emptyList()
        // Media is cleared before the sheet becomes visible, so a new request never shows photos
        // from an earlier one.
        _showCreateRequestSheet.value = true
    }

    fun closeCreateRequest() {
        _showCreateRequestSheet.value = false
    }

    /**
     * Adding a URI that is already present does nothing. New URIs are appended, so attachment
     * order is kept.
     */
    fun addRequestMedia(uri: String) { if (uri !in _requestMediaUris.value) _requestMediaUris.value = _requestMediaUris.value + uri }
    /**
     * Removes every entry equal to the URI and keeps the rest in order.
     */
    fun removeRequestMedia(uri: String) { _requestMediaUris.value = _requestMediaUris.value.filterNot { it == uri } }
    fun clearRequestMedia() { _requestMediaUris.value = emptyList() }

    /**
     * A non-null value means the preview is open, and closeMediaPreview sets it back to null.
     */
    fun openMediaPreview(url: String) { _previewMediaUrl.value = url }
    fun closeMediaPreview() { _previewMediaUrl.value = null }

    /**
     * The report is open while this holds a quote, and closing sets it back to null.
     */
    fun openJobCompletionReport(quote: QuoteEntity) { _jobCompletionTargetQuote.value = quote }
    fun closeJobCompletionReport() { _jobCompletionTargetQuote.value = null }

    /** Launches the completion report for [quoteId] with its notes and media, then calls [onDone]. */
    fun submitJobCompletion(quoteId: String, notes: String, mediaList: List<String>, onDone: () -> Unit) {
        // onDone runs inside a coroutine in viewModelScope, which is cancelled when the ViewModel
        // is cleared.
        viewModelScope.launch {
            // Uploads the evidence, stores the report and syncs or queues it (JobCompletionSubmit.kt).
            runJobCompletionSubmit(this, mediaList, quoteId, notes, onDone)
        }
    }

    /*
     * Builds a new service request from the form fields and location state held here, and stores it.
     * submitNewRequest runs as one coroutine on viewModelScope. It settles a postal code and
     * coordinates, uploads the selected media, and creates the request through the repository. It then
     * either queues the request for offline sync or starts a follow-up, and finally resets the sheet
     * and tab flows. The form fields and flows must be filled before the call, because it reads their
     * values only once it runs.
     */

    fun submitNewRequest(onSuccess: () -> Unit) {
        viewModelScope.launch {
            val loc = _userLocation.value
            // A budget that does not parse, such as blank text or "abc", becomes 75.0.
            val budgetDouble = requestBudget.toDoubleOrNull() ?: 75.0

            // 1. Resolve effective ZIP Code for coordinate resolution
            val providedCp = LocationHelper.normalizePostalCode(requestPostalCode)
            // Postal code priority: the typed one, then one found in the address text, then the
            // location's, then the account's. Each is normalized, and the first non-blank one
            // wins.
            val effectivePostalCode = if (providedCp.isNotBlank()) {
                providedCp
            } else {
                // Extract from address string
                val extracted = LocationHelper.extractPostalCodeFromText(requestAddress)
                if (extracted.isNotBlank()) {
                    extracted
                } else {
                    // Fallback to user's geolocation or account ZIP code
                    LocationHelper.normalizePostalCode(loc.postalCode)
                        .takeIf { it.isNotBlank() }
                        ?: LocationHelper.normalizePostalCode(_currentAccount.value?.postalCode ?: "")
                }
            }

            // 2. Resolve coordinates from the effective postal code when it differs from the current location's
            val overrideCoords = if (effectivePostalCode.isNotBlank() && effectivePostalCode != loc.postalCode) {
                // Coordinates are only looked up when the chosen code is non-blank and differs
                // from the current location's code. A lookup that returns null falls back to the
                // location below.
                LocationHelper.resolveCoordinatesFromPostalCode(effectivePostalCode)
            } else null

            // Use the postal code's coordinates if resolved, else the current location
            val baseLat = overrideCoords?.latitude ?: loc.latitude
            val baseLng = overrideCoords?.longitude ?: loc.longitude

            // Apply a small random offset, rounded to four decimals
            val latOffset = Random.nextDouble(-0.008, 0.008)
            // Each axis gets its own uniform offset in [-0.008, 0.008), so stored coordinates
            // differ from the source point.
            val lngOffset = Random.nextDouble(-0.008, 0.008)
            // Example: 40.41680 + 0.00321 = 40.42001, times 10000 is 404200.1, which rounds to
            // 404200, giving 40.42.
            val offsetLat = Math.round((baseLat + latOffset) * 10000.0) / 10000.0
            val offsetLng = Math.round((baseLng + lngOffset) * 10000.0) / 10000.0

            // Upload all locally selected images if an upload service is configured
            val uploadedMediaUrls = _requestMediaUris.value.map { uri ->
                ExternalServiceConnectors.uploadImageUriIfConfigured(getApplication<Application>(), uri, "service_requests")
            }
            // Uploaded URLs are stored as one "|"-separated string in the request's mediaUrls
            // field.
            val mediaStringJoined = uploadedMediaUrls.joinToString("|")

            val activeAccount = _currentAccount.value
            // The "Cliente SoluHogar" name is swapped for the signed-in account's name when that
            // name is non-blank.
            val resolvedClient = if (requestClientName == "Cliente SoluHogar") {
                activeAccount?.name?.takeIf { it.isNotBlank() } ?: requestClientName
            } else {
                requestClientName
            }

            // A blank address becomes the resolved zone name, or the location's neighborhood when
            // no coordinates were resolved.
            val assignedAddress = requestAddress.ifBlank { overrideCoords?.zoneName ?: loc.neighborhoodName }

            val createdReq = repository.createServiceRequest(
                clientName = resolvedClient,
                category = requestCategory.id,
                title = requestTitle.ifBlank { "Reparación de ${requestCategory.title}" },
                description = requestDescription,
                urgency = requestUrgency.name,
                address = assignedAddress,
                budget = budgetDouble,
                lat = offsetLat,
                lng = offsetLng,
                mediaUrls = mediaStringJoined,
                postalCode = effectivePostalCode
            )

            // When offline, only the new request's id is queued, as JSON, for a later sync.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.CREATE_REQUEST,
                    title = createdReq.title,
                    summary = "${createdReq.category} • ${createdReq.address}",
                    payloadJson = """{"id":"${createdReq.id}"}"""
                )
            } else {
                // A child coroutine, so the notification, reset and onSuccess run without waiting
                // for the follow-up to finish.
                launch {
                    runNewRequestSync(createdReq)
                }
            }

            // Show a local notification for urgent 24h requests
            if (requestUrgency == UrgencyLevel.URGENT_24H) {
                SystemNotificationHelper.showLocalNotification(
                    context = getApplication<Application>(),
                    title = "🚨 Aviso Urgente 24h / SOS Enviado",
                    message = "Tu solicitud '${createdReq.title}' ya está visible para los técnicos de guardia."
                )
            }

            // Clear selected media
            _requestMediaUris.value = emptyList()

            // Close sheet & navigate
            _showCreateRequestSheet.value = false
            // Returning to tab 0 together with closing the sheet brings the user back to the first
            // tab.
            _b2cTab.value = 0
            // Runs only if every step above completed without throwing.
            onSuccess()
        }
    }

    /*
     * Holds the signed-in account and the user's location as state flows, and turns an SOS form into a
     * 24-hour service request. dispatchEmergencySos reads both flows once, when its coroutine starts.
     * It resolves a postal code and coordinates and creates the request through the repository. If the
     * app is offline, the request is queued; otherwise it is dispatched. It then ranks
     * emergency-capable professionals by category and distance, notifies up to three of them and the
     * client, and reports back through a callback. Both flows should be filled in before an SOS is
     * sent, or the defaults are used.
     */

    /**
     * Runs in viewModelScope, so the work is cancelled if the view model is cleared. onSuccess
     * gets the number of professionals alerted and the first one's name, or null if none was
     * alerted.
     */
    fun dispatchEmergencySos(
        emergencyType: String,
        category: ServiceCategory,
        address: String,
        postalCode: String,
        notes: String,
        onSuccess: (Int, String?) -> Unit
    ) {
        viewModelScope.launch {
            val location = _userLocation.value
            val normalizedInputCp = LocationHelper.normalizePostalCode(postalCode)
            // Fallback order for the postal code: the typed code, then one found in the address
            // text, then the device location's code, then the account's code. For example, a blank
            // input with "Calle 5, 28013" in the address gives the code from the text, if the
            // helper finds one there.
            val effectiveCp = normalizedInputCp
                .ifBlank { LocationHelper.extractPostalCodeFromText(address) }
                .ifBlank { LocationHelper.normalizePostalCode(location.postalCode) }
                .ifBlank { LocationHelper.normalizePostalCode(_currentAccount.value?.postalCode ?: "") }
            // Geocodes only when the chosen code differs from the device location's code.
            // Otherwise, or if the lookup returns null, the device coordinates are used as they
            // are.
            val geocodedForCp = effectiveCp.takeIf { it.isNotBlank() && it != location.postalCode }
                ?.let { LocationHelper.resolveCoordinatesFromPostalCode(it) }
            val targetLat = geocodedForCp?.latitude ?: location.latitude
            val targetLon = geocodedForCp?.longitude ?: location.longitude
            val safeAddress = address.trim().ifBlank {
                geocodedForCp?.zoneName ?: location.neighborhoodName
            }
            val accountSnapshot = _currentAccount.value
            // A blank or missing account name falls back to a fixed client label.
            val clientName = accountSnapshot?.name?.takeIf { it.isNotBlank() } ?: "Cliente SOS SOLUHOGAR"

            val description = buildString {
                append("ASISTENCIA SOS 24H: $emergencyType")
                if (notes.isNotBlank()) append(" — Detalle: ${notes.trim()}")
            }

            // Every SOS uses a fixed urgency, a fixed budget of 95.0 and no photo.
            val createdReq = repository.createServiceRequest(
                clientName = clientName,
                category = category.id,
                title = "SOS 24H: $emergencyType",
                description = description,
                urgency = "URGENT_24H",
                address = safeAddress,
                budget = 95.0,
                lat = targetLat,
                lng = targetLon,
                mediaUrls = "",
                postalCode = effectiveCp
            )
            // Offline, only the new request's id goes into the queued JSON payload.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.CREATE_REQUEST,
                    createdReq.title,
                    "${createdReq.category} • ${createdReq.address}",
                    """{"id":"${createdReq.id}"}"""
                )
            } else {
                // A child coroutine, so the ranking and notifications below do not wait for
                // dispatch to finish.
                launch { EmergencySosDispatch(this@MainViewModel, createdReq).invoke() }
            }

            val backgroundAlertsEnabled = AppPreferencesManager.isBackgroundNotificationsEnabled(getApplication())
            val proSettings = repository.getProSettingsOnce()
            // Distances are rounded to one decimal place: 3.456 km becomes round(34.56) / 10 =
            // 3.5.
            val professionals = allProfessionals.value.map { pro ->
                pro.copy(
                    distanceKm = LocationHelper.calculateDistanceKm(targetLat, targetLon, pro.latitude, pro.longitude)
                        .let { Math.round(it * 10.0) / 10.0 }
                )
            }
            // Keeps professionals who take 24-hour emergencies and are not OFFLINE. Ranking puts
            // the requested category first, then shorter distance, then AVAILABLE before
            // any other status.
            val ranked = professionals.filter { pro ->
                // The own pro profile only takes alerts while its local settings allow it
                val isOwnProfile = pro.id == "pro_1" ||
                    (accountSnapshot?.role == "PRO" && pro.id == accountSnapshot?.id)
                // For the own profile, the stored settings also need to be non-OFFLINE and
                // unlocked, with background alerts on. Without stored settings, the profile is
                // treated as visible.
                val operationalVisible = if (isOwnProfile && proSettings != null) {
                    proSettings.availability != ProAvailabilityStatus.OFFLINE &&
                        !proSettings.isSubscriptionLocked() &&
                        backgroundAlertsEnabled
                } else {
                    true
                }
                pro.emergency24h && pro.getAvailability() != ProAvailabilityStatus.OFFLINE && operationalVisible
            }.sortedWith(AvailabilityThenComparator(DistanceThenComparator(CategoryMatchComparator<ProfessionalEntity>(category))))

            // 25 km is the local radius.
            val localMatches = ranked.filter { it.distanceKm <= 25.0 }
            // If at least one match is within 25 km, only the nearest local ones are used: for
            // example, 5 local matches give the top 3. If none is local, the top 3 of all ranked
            // professionals are taken, so 0 targets happens only when the ranked list is empty.
            val dispatchTargets = (localMatches.ifEmpty { ranked }).take(3)
            // The label shown in messages is "CP <code>" when a code was resolved, and the address
            // otherwise.
            val coverageLabel = effectiveCp.takeIf { it.isNotBlank() }?.let { "CP $it" } ?: safeAddress

            dispatchTargets.forEach { pro ->
                val sosAlertTitle = "🚨 ALERTA SOS 24H (${pro.distanceKm} km)"
                val sosAlertBody = "$emergencyType en $safeAddress ($coverageLabel). Cliente: $clientName. Prioridad inmediata."
                repository.sendNotification(sosAlertTitle, sosAlertBody, "PRO", "URGENT_24H", pro.id)
            }

            // With no targets, the client is told the request stays queued at priority instead.
            val clientConfirmBody = if (dispatchTargets.isNotEmpty()) {
                        "Aviso enviado a ${dispatchTargets.size} técnico(s) activos más cercanos (principal: ${dispatchTargets.first().name} a ${dispatchTargets.first().distanceKm} km)."
            } else {
                "Tu aviso SOS 24h queda prioritario para el próximo técnico disponible de guardia en $coverageLabel."
            }
            repository.sendNotification("🚨 Alerta SOS 24h activada", clientConfirmBody, "CLIENT", "URGENT_24H", accountSnapshot?.id)

            // The system notification follows the same preference that gates alerts to the own
            // profile.
            if (backgroundAlertsEnabled) {
                NotificationDispatcher.showNotification(
                    context = getApplication(),
                    title = "🚨 Asistencia SOS 24h Enviada",
                    message = if (dispatchTargets.isNotEmpty()) {
                        "Notificado ${dispatchTargets.first().name} (${dispatchTargets.first().distanceKm} km) en $coverageLabel."
                    } else {
                        "Solicitud SOS publicada en prioridad máxima en $coverageLabel."
                    },
                    type = "URGENT_24H"
                )
            }

            // The callback runs inside the coroutine, after all notifications have been sent.
            onSuccess(dispatchTargets.size, dispatchTargets.firstOrNull()?.name)
        }
    }

    /*
     * Holds the main screens' UI state as StateFlows and turns user actions into repository calls
     * launched in viewModelScope. Pro-side actions (accepting a quote, completing a job, sending a
     * quote) first write through the repository. They then either queue a JSON payload with
     * OfflineSyncManager when offline, or launch a follow-up sync call when online. The AI chat keeps
     * its message list, a staged image URI and the last cleaned prompt, so a failed inference can be
     * retried, and only one inference job is kept in aiJob at a time. The direct-chat flows derive the
     * active conversation, its messages and a newest-first summary list from the repository's message
     * flows, keyed by the selected request id.
     */

    fun setPendingAiImageUri(uri: String?) {
        // Trimming before ifBlank turns "", "  " and null into null, so observers only ever see
        // null or a non-blank URI.
        _pendingAiImageUri.value = uri?.trim()?.ifBlank { null }
    }

    fun clearPendingAiImageUri() {
        _pendingAiImageUri.value = null
    }

    // -------------------------------------------------------------
    // Manitas & Profesionales
    // -------------------------------------------------------------
    fun acceptQuote(requestId: String, quoteId: String) {
        viewModelScope.launch {
            // The repository write runs before the connectivity check, so the local change is
            // applied whether the follow-up is queued or sent now.
            repository.acceptQuote(requestId, quoteId)
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                // Built by string interpolation; quote q1 on request r1 gives
                // {"id":"q1","requestId":"r1"}.
                val payload = "{\"id\":\"$quoteId\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SIGN_ACCEPT_QUOTE,
                    "Aceptación de Presupuesto",
                    "Solicitud $requestId • Presupuesto $quoteId",
                    payload
                )
            } else {
                // A child coroutine, so the notification runs alongside the rest of the block, and
                // the outer job completes only after it finishes.
                launch { AcceptQuoteBlock(this@MainViewModel, quoteId, requestId)(this) }
            }
        }
    }

    fun markCompleted(requestId: String) {
        viewModelScope.launch {
            repository.markRequestCompleted(requestId)
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                val payload = "{\"id\":\"\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SUBMIT_JOB_COMPLETION,
                    "Trabajo Completado",
                    "Solicitud $requestId",
                    payload
                )
            } else {
                launch { markCompletedImpl(requestId) }
            }
        }
    }

    // Send a quote from the Pro side
    fun openSendQuote(request: ServiceRequestEntity) {
        _quoteTargetRequest.value = request
    }

    fun closeSendQuote() {
        _quoteTargetRequest.value = null
    }

    fun sendQuoteFromPro(
        requestId: String,
        labor: Double,
        materials: Double,
        days: Int,
        message: String,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            // When the settings value is null, a default ProSettingsEntity is used, so the name
            // and business fallbacks below still decide the label.
            val currentPro = proSettings.value ?: ProSettingsEntity()
            
            val currentAcc = _currentAccount.value
            // The account id is used only when the role is exactly "PRO" and the id is non-null;
            // every other case uses "pro_1".
            val activeProId = if (currentAcc != null && currentAcc.role == "PRO") currentAcc.id ?: "pro_1" else "pro_1"
            // Order of precedence is the settings name (unless blank or the placeholder), then the
            // account name, then the placeholder. For example, settings name "Ana", blank
            // businessName and a null account businessName give "Ana (Servicios del Hogar)".
            val realProName = (currentPro.proName.takeIf { it.isNotBlank() && it != "Profesional Verificado" }
                ?: currentAcc?.name
                ?: "Profesional Verificado")

            val quote = repository.submitQuote(
                requestId = requestId,
                proId = activeProId,
                proName = "$realProName (${currentPro.businessName.takeIf { it.isNotBlank() } ?: currentAcc?.businessName ?: "Servicios del Hogar"})",
                tier = currentPro.tier.name,
                laborCost = labor,
                materialCost = materials,
                durationDays = days,
                details = message
            )
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                val payload = "{\"id\":\"${quote.id}\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SUBMIT_QUOTE,
                    "Presupuesto ${quote.totalCost.toInt()}€",
                    "Solicitud $requestId • PIN ${quote.arrivalPin}",
                    payload
                )
            } else {
                launch { syncCreatedQuote(quote) }
            }
            
            // These run only after submitQuote has returned: the quote sheet closes, the view
            // switches to tab 3, and the caller's onDone fires.
            _quoteTargetRequest.value = null
            _b2bTab.value = 3
            onDone()
        }
    }

    // Switch Pro Tier Subscription
    fun switchProSubscription(tier: SubscriptionTier) {
        viewModelScope.launch {
            repository.updateProSubscription(tier)
            // Launched after updateProSubscription has completed, so the callback sees the new
            // tier already stored.
            launch { runProSubscriptionSync() }
        }
    }

    fun requestPreventiveMaintenance(reminder: PreventiveMaintenanceReminder) {
        openCreateRequest(reminder.toDiagnosticPrefill())
    }

    // -------------------------------------------------------------
    // SoluAI Visual Copilot & Diagnostic Methods
    // -------------------------------------------------------------
    fun sendChatMessage(userText: String, imageUri: String? = _pendingAiImageUri.value) {
        val cleanImageUri = imageUri?.trim()?.ifBlank { null }
        val clean = userText.trim().ifEmpty {
            // ifEmpty is inline, so this return leaves sendChatMessage itself: with no text and no
            // image nothing is recorded, added or sent. Empty text with an image gets a default
            // diagnostic prompt instead.
            if (cleanImageUri != null) "Analiza esta foto de la avería y dame un diagnóstico y presupuesto estimado." else return
        }

        lastAiPromptText = clean
        lastAiImageUri = cleanImageUri

        // The staged image is consumed here so it is not attached again to the next message.
        _pendingAiImageUri.value = null

        val userMsg = SoluAIChatMessage(
            id = UUID.randomUUID().toString(),
            isUser = true,
            message = clean,
            imageUri = cleanImageUri
        )
        // A new list is assigned rather than mutated, because StateFlow only emits when the value
        // is no longer equal to the previous one.
        _chatMessages.value = _chatMessages.value + userMsg

        launchSoluBotInference(clean, cleanImageUri)
    }

    fun retryLastAiMessage() {
        val prompt = lastAiPromptText ?: return
        // Re-runs inference on the same input without appending another user message, since that
        // message is already in the list.
        launchSoluBotInference(prompt, lastAiImageUri)
    }

    fun dismissAiError() {
        // Only an Error state is reset; Loading and other states are left untouched.
        if (_aiChatState.value is SoluBotUiState.Error) {
            _aiChatState.value = SoluBotUiState.Idle
        }
    }

    private fun launchSoluBotInference(promptText: String, imageUri: String? = null) {
        // The previous job is cancelled first so an older response cannot land after a newer
        // request. Loading is set synchronously, so the UI switches state before the coroutine
        // starts.
        aiJob?.cancel()
        _aiChatState.value = SoluBotUiState.Loading
        aiJob = viewModelScope.launch {
            runSoluBotInference(imageUri, promptText)
        }
    }

    fun toggleChatSenderPerspective() {
        // Flips between "CLIENT" and "PRO"; any other value becomes "CLIENT".
        _chatSenderPerspective.value = if (_chatSenderPerspective.value == "CLIENT") "PRO" else "CLIENT"
    }

    /*
     * Holds the main screen's UI state as StateFlows: the active role and account, home tabs, dialog
     * flags, the open direct chat and its translation settings. Opening a chat sets the active
     * conversation, which drives a message flow that is filtered to that conversation and sorted by
     * timestamp. Translation setters read that flow's current value and rebuild a map from message id
     * to translated text. Each translation is produced at once by ChatTranslationService and may later
     * be replaced by a result from a coroutine on Dispatchers.IO.
     */

    fun setChatSenderPerspective(role: String) {
        _chatSenderPerspective.value = role
    }

    // Opens a direct chat with a professional; without a forced id the
    // conversation id is "conv_" followed by the professional id.
    fun openDirectChat(
        proId: String,
        proName: String,
        proCategory: String = "plumbing",
        proTier: SubscriptionTier = SubscriptionTier.PREMIUM,
        clientName: String = "Cliente Ejemplo",
        requestId: String? = null,
        requestTitle: String? = null,
        forcedConversationId: String? = null
    ) {
        val convId = forcedConversationId ?: "conv_$proId"
        // Replacing the conversation makes the flatMapLatest behind activeChatMessages drop the
        // previous chat's messages and filter by the new id.
        _activeConversation.value = DirectConversationInfo(
            conversationId = convId,
            proId = proId,
            proName = proName,
            proCategory = proCategory,
            proTier = proTier,
            clientName = clientName,
            requestId = requestId,
            requestTitle = requestTitle
        )
        // Open the chat from the correct perspective: a Pro chatting with a
        // client writes as "PRO", a client chatting with a Pro writes as "CLIENT".
        _chatSenderPerspective.value = if (_currentRole.value == UserRole.B2B_PRO) "PRO" else "CLIENT"
    }

    /**
     * A refresh runs only when the sender and target differ; choosing the same language as the
     * target leaves the current translations in place.
     */
    fun setChatSenderLanguage(lang: ChatLanguage) {
        _chatSenderLanguage.value = lang
        if (lang != _chatTargetLanguage.value) refreshActiveTranslations()
    }
    /**
     * Unlike the sender setter, this also refreshes when auto-translate is on, even if both
     * languages are now equal.
     */
    fun setChatTargetLanguage(lang: ChatLanguage) {
        _chatTargetLanguage.value = lang
        if (_isAutoTranslateEnabled.value || _chatSenderLanguage.value != lang) {
            refreshActiveTranslations()
        }
    }

    /**
     * Picks the real source and target for one text, so a message already in the target language
     * is translated the other way.
     */
    private fun resolveTranslationLanguages(
        text: String,
        preferredFrom: ChatLanguage,
        preferredTo: ChatLanguage,
    ): Pair<ChatLanguage, ChatLanguage> {
        // preferredFrom is passed as the fallback for detection.
        val detectedSource = ChatTranslationService.detectLikelyLanguage(text, preferredFrom)
        // Example: preferred ES to EN on an English text gives source EN, which equals
        // preferredTo, so the target becomes ES. With preferred EN to EN on English text, the
        // first two branches fail and the target falls back to ES. With preferred ES to ES on
        // Spanish text, it falls back to EN.
        val detectedTarget = when {
            detectedSource != preferredTo -> preferredTo
            preferredFrom != detectedSource -> preferredFrom
            detectedSource == ChatLanguage.ES -> ChatLanguage.EN
            else -> ChatLanguage.ES
        }
        return detectedSource to detectedTarget
    }

    private fun refreshActiveTranslations() {
        // Cancels the previous refinement first, so its results cannot overwrite the map built
        // from the new languages.
        translationRefinementJob?.cancel()

        val sender = _chatSenderLanguage.value
        val target = _chatTargetLanguage.value
        // Languages are resolved once per message, and the pairs are reused for both the quick
        // pass and the refinement.
        val preparedMessages = activeChatMessages.value.map { msg ->
            msg to resolveTranslationLanguages(msg.messageText, sender, target)
        }
        // Replaces the whole map rather than merging, so messages toggled off by hand are
        // translated again.
        val newMap = preparedMessages.associate { (msg, languages) ->
            msg.id to ChatTranslationService.translate(msg.messageText, languages.first, languages.second)
        }
        _translatedMessages.value = newMap

        // Despite the name, these are the last 12 messages in ascending timestamp order, which are
        // the newest ones. With 5 messages, all 5 are taken.
        val newestFirst = preparedMessages.takeLast(12)
        if (newestFirst.isEmpty()) return
        // With no messages, the return above leaves translationRefinementJob pointing at the
        // already cancelled job.
        translationRefinementJob = viewModelScope.launch(Dispatchers.IO) {
            RefreshActiveTranslationsBlock(newestFirst, this@MainViewModel).run(this)
        }
    }

    fun toggleAutoTranslate() {
        // Turning it on translates every message in the open chat. Turning it off cancels
        // refinement and clears all translations, including ones toggled per message.
        val next = !_isAutoTranslateEnabled.value
        _isAutoTranslateEnabled.value = next
        if (next) {
            refreshActiveTranslations()
        } else {
            translationRefinementJob?.cancel()
            _translatedMessages.value = emptyMap()
        }
    }

    fun toggleMessageTranslation(messageId: String, text: String) {
        val current = _translatedMessages.value
        // A message with an entry is shown translated, so the same call toggles between the
        // original and the translation.
        if (current.containsKey(messageId)) {
            // Clear translation (reverts to original text)
            _translatedMessages.update { currentMap ->
                currentMap - messageId
            }
        } else {
            val (fromLang, toLang) = resolveTranslationLanguages(
                text = text,
                preferredFrom = _chatSenderLanguage.value,
                preferredTo = _chatTargetLanguage.value,
            )

            // The local translation is stored at once so the UI changes without waiting for the AI
            // call.
            val localTranslation = ChatTranslationService.translate(text, fromLang, toLang)
            _translatedMessages.update { currentMap ->
                currentMap + (messageId to localTranslation)
            }

            viewModelScope.launch(Dispatchers.IO) {
                val refined = soluBotAiService.translateChatTextWithAi(
                    text = text,
                    sourceLanguage = fromLang,
                    targetLanguage = toLang,
                )
                // A null or blank AI result keeps the local translation.
                if (!refined.isNullOrBlank()) {
                    // The refined text is written only if the entry still exists, so a user who
                    // toggled the message back during the call does not see it reappear.
                    _translatedMessages.update { currentMap ->
                        if (currentMap.containsKey(messageId)) {
                            currentMap + (messageId to refined)
                        } else {
                            currentMap
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. A blank draft returns without invoking onResult.
     */
    fun translateDraft(text: String, onResult: (String) -> Unit) {
        if (text.isBlank()) return

        // From the "PRO" perspective, the sender and target languages are swapped, so a pro writes
        // in the client's target language and it is translated into the sender language.
        val isClient = _chatSenderPerspective.value == "CLIENT"
        val preferredSender = if (isClient) _chatSenderLanguage.value else _chatTargetLanguage.value
        val preferredTarget = if (isClient) _chatTargetLanguage.value else _chatSenderLanguage.value
        val (fromLang, toLang) = resolveTranslationLanguages(text, preferredSender, preferredTarget)

        val translated = ChatTranslationService.translate(
            text = text,
            fromLang = fromLang,
            toLang = toLang,
        )
        // Only the local translation is used here; no AI refinement is applied to drafts.
        onResult(translated)
    }

    // Close live direct chat interface
    fun closeDirectChat() {
        _activeConversation.value = null
    }

    // Resets navigation to the home tabs; a client account viewing another
    // role is switched back to the client role.
    fun navigateToHome() {
        val account = _currentAccount.value
        // A pro-role view is reset only when the account's role string is "CLIENT". With no
        // account, or with another role, the current role is kept.
        if (_currentRole.value != UserRole.B2C_CLIENT && account?.role == "CLIENT") {
            _currentRole.value = UserRole.B2C_CLIENT
        }
        // Clears every selection and dialog flag, including the open conversation, so home always
        // opens with no overlay.
        _b2cTab.value = 0
        _b2bTab.value = 0
        _selectedPro.value = null
        _activeConversation.value = null
        _showCreateRequestSheet.value = false
        _quoteTargetRequest.value = null
        _selectedInvoice.value = null
        _showCalendarDialog.value = false
        _showBookAppointmentDialog.value = false
    }

    /*
     * Sends a chat message in the active direct conversation, then stores a canned reply from the
     * other side, translating both when the two sides use different languages. The language pair comes
     * from the sender perspective, the message goes through `repository.sendDirectMessage`, and then
     * it is either queued for offline sync or announced and translated in background child coroutines.
     * The reply is chosen by Spanish keyword matching, so the prompt is first moved into Spanish and
     * the reply is then moved out of it. Saved quote templates are read separately, as a JSON array
     * held in private shared preferences.
     */

    fun sendDirectChatMessage(text: String) {
        val conv = _activeConversation.value ?: return
        if (text.isBlank()) return

        val currentSender = _chatSenderPerspective.value
        // With perspective "PRO" and the defaults ES and EN, `senderLang` becomes EN and
        // `recipientLang` becomes ES.
        val senderLang = if (currentSender == "CLIENT") _chatSenderLanguage.value else _chatTargetLanguage.value
        val recipientLang = if (currentSender == "CLIENT") _chatTargetLanguage.value else _chatSenderLanguage.value
        val bilingualActive = senderLang != recipientLang

        val trimmedText = text.trim()
        val (effectiveSenderLang, effectiveRecipientLang) = if (bilingualActive) {
            // The pair returned here replaces the configured pair for the rest of the method,
            // including the reply and the language codes that are stored.
            resolveTranslationLanguages(trimmedText, senderLang, recipientLang)
        } else {
            senderLang to recipientLang
        }

        // Translate the message for the recipient using the resolved languages
        val translationForRecipient = if (bilingualActive) {
            // This runs on the calling thread before the coroutine starts, so the stored message
            // already carries its translation.
            ChatTranslationService.translate(trimmedText, effectiveSenderLang, effectiveRecipientLang)
        } else null

        // The coroutine belongs to `viewModelScope`, so if the ViewModel is cleared during the
        // delay, the simulated reply is never stored.
        viewModelScope.launch {
            // The message is stored whether or not the device is online, and the returned entity's
            // id is what the offline payload refers to.
            val sentEntity = repository.sendDirectMessage(
                conversationId = conv.conversationId,
                proId = conv.proId,
                proName = conv.proName,
                clientName = conv.clientName,
                senderRole = currentSender,
                text = trimmedText,
                relatedRequestId = conv.requestId,
                relatedRequestTitle = conv.requestTitle,
                translation = translationForRecipient,
                originalLang = if (bilingualActive) effectiveSenderLang.code else null,
                translatedLang = if (bilingualActive) effectiveRecipientLang.code else null
            )
            // When offline, only a JSON payload with the entity id is queued, and the description
            // is cut to the first 60 characters of the text.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.SEND_DIRECT_MESSAGE,
                    title = "Mensaje de Chat Directo",
                    summary = "${conv.proName}: ${trimmedText.take(60)}",
                    payloadJson = "{\"id\":\"${sentEntity.id}\"}"
                )
            } else {
                // Child launches let the notification and translation run without holding back the
                // delay and the reply.
                launch {
                    SendDirectChatMessageWork(this@MainViewModel, sentEntity).run()
                }

                // Translate the sent message in the background when both sides use different languages
                if (bilingualActive) {
                    launch(Dispatchers.IO) {
                        translateAndSyncSentMessage(trimmedText, effectiveSenderLang, effectiveRecipientLang, sentEntity)
                    }
                }
            }

            // Simulate a reply from the counterpart after a short delay
            delay(1100)

            // The reply always comes from the role opposite to the current sender.
            val replyRole = if (currentSender == "CLIENT") "PRO" else "CLIENT"

            // Generate reply in Spanish as base context
            val esPrompt = if (effectiveSenderLang != ChatLanguage.ES) {
                // `generateCounterpartReply` only recognises Spanish keywords, so any other source
                // language is translated to ES first.
                ChatTranslationService.translate(trimmedText, effectiveSenderLang, ChatLanguage.ES)
            } else trimmedText

            // The reply text itself is always produced in Spanish.
            val replySpanish = generateCounterpartReply(esPrompt, replyRole, conv)

            // Translate reply into the recipient counterpart original language for storage
            val replyTranslatedText = if (effectiveRecipientLang != ChatLanguage.ES) {
                // The stored reply is written in the recipient's language. For example, with a
                // client on ES and a professional on EN and the client sending, the reply is
                // stored in English and its proxy translation is in Spanish.
                ChatTranslationService.translate(replySpanish, ChatLanguage.ES, effectiveRecipientLang)
            } else replySpanish

            // Proxy translate the reply back to the sender's primary language if bilingual active
            val replyProxyTranslation = if (bilingualActive) {
                ChatTranslationService.translate(replySpanish, ChatLanguage.ES, effectiveSenderLang)
            } else null

            // Here originalLang and translatedLang are swapped compared with the sent message,
            // because the reply originates on the recipient's side.
            val replyEntity = repository.sendDirectMessage(
                conversationId = conv.conversationId,
                proId = conv.proId,
                proName = conv.proName,
                clientName = conv.clientName,
                senderRole = replyRole,
                text = replyTranslatedText,
                relatedRequestId = conv.requestId,
                relatedRequestTitle = conv.requestTitle,
                translation = replyProxyTranslation,
                originalLang = if (bilingualActive) effectiveRecipientLang.code else null,
                translatedLang = if (bilingualActive) effectiveSenderLang.code else null
            )
            // Connectivity is checked again at this point, so the reply can be queued even if the
            // first message was not, or the other way round.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.SEND_DIRECT_MESSAGE,
                    title = "Respuesta de Chat Directo",
                    summary = "${conv.proName}: ${replyTranslatedText.take(60)}",
                    payloadJson = "{\"id\":\"${replyEntity.id}\"}"
                )
            } else {
                launch {
                    syncReplyMessage(replyEntity)
                }

                if (bilingualActive) {
                    launch(Dispatchers.IO) {
                        translateAndSyncReply(effectiveSenderLang, replySpanish, replyEntity)
                    }
                }
            }
        }
    }

    /**
     * Branches are tested in order and the first match wins. For example, "¿cuánto cuesta mañana?"
     * contains "mañana" and gets the availability answer, not the price one. Matching is done on
     * lowercased substrings.
     */
    private fun generateCounterpartReply(promptText: String, targetRole: String, conv: DirectConversationInfo): String {
        val lower = promptText.lowercase()
        return if (targetRole == "PRO") {
            when {
                lower.contains("hora") || lower.contains("cuándo") || lower.contains("tarde") || lower.contains("hoy") || lower.contains("mañana") ->
                    "Tengo disponibilidad hoy a partir de las 16:30h o mañana por la mañana a las 9:30h. ¿Cuál te viene mejor?"
                lower.contains("precio") || lower.contains("cuánto") || lower.contains("coste") || lower.contains("presupuesto") || lower.contains("tarifa") ->
                    "El desplazamiento y diagnóstico previo son sin coste en tu zona piloto. La tarifa estándar es transparente: sin comisiones de intermediario."
                lower.contains("vale") || lower.contains("gracias") || lower.contains("ok") || lower.contains("perfecto") || lower.contains("estupendo") ->
                    "¡Estupendo! Me lo anoto en la agenda de trabajo. Te llamo unos 15 minutos antes de llegar."
                lower.contains("foto") || lower.contains("modelo") || lower.contains("marca") ->
                    "Perfecto, con esa información puedo llevar el recambio exacto en la furgoneta para resolverlo en la primera visita."
                lower.contains("dirección") || lower.contains("calle") || lower.contains("piso") || lower.contains("portal") ->
                    "Dirección anotada en la ficha del trabajo. Nos vemos allí."
                else ->
                    "¡Recibido ${conv.clientName}! Cuento con ello. Si surge cualquier cambio o imprevisto puedes avisarme por aquí directamente."
            }
        } else {
            // Reply from the client back to the professional
            when {
                // This is the client-side reply set, with fewer keywords and a generic thanks as
                // the fallback.
                lower.contains("hora") || lower.contains("llego") || lower.contains("camino") ->
                    "Perfecto, estaré en casa esperándote a esa hora. El telefonillo es el 3ºB."
                lower.contains("presupuesto") || lower.contains("precio") || lower.contains("material") ->
                    "Me parece muy correcto y me da tranquilidad que no haya comisiones ocultas. Acepto el trabajo."
                else ->
                    "Muchas gracias por la rápida atención ${conv.proName}. Quedamos así."
            }
        }
    }

    /**
     * Returns an empty list when nothing is stored, the stored value is blank, or anything fails
     * while reading or parsing.
     */
    private fun loadPersistedQuoteTemplates(): List<QuoteTemplate> {
        val raw = runCatching {
            quoteTemplatePrefs.getString("templates_json", null)
        }.getOrNull()
        if (raw.isNullOrBlank()) return emptyList()

        // If any exception is thrown while parsing, the whole list is dropped, not just the bad
        // entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries in the array that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    // Blank titles are accepted during parsing so that parsing does not fail, and
                    // the filter below then removes those templates.
                    add(QuoteTemplate.fromJson(item))
                }
            }.filter { template -> template.title.isNotBlank() }
        }.getOrElse { emptyList() }
    }

    /*
     * Keeps the user's quote templates in memory, in preferences and in the cloud, and exposes review
     * data from the shared database through a repository. Template changes all follow the same order.
     * The _quoteTemplates state is replaced first, then custom templates are written to preferences,
     * and finally the change is either queued through OfflineSyncManager or sent by a background
     * coroutine to firestorePlatformSync. _selectedTemplateForQuote is separate state: it holds the
     * template the user has chosen. It is set only through selectTemplateForQuote.
     */

    private fun pilotQuoteTemplates(): List<com.example.data.model.QuoteTemplate> = listOf(
        com.example.data.model.QuoteTemplate("pilot_tpl_plumbing_termo", "Sustitución Válvula Termo Eléctrico y Latiguillos", com.example.data.model.ServiceCategory.PLUMBING, 50.0, 35.0, 1, 12, "Vaciado parcial de termo, instalación de válvula de seguridad 8 bares, latiguillos inox antielectrolíticos y prueba de estanqueidad.", false, "Válvula seguridad 1/2\" 8 bar latón, 2 latiguillos inox 30 cm, juntas EPDM y casquillo electrolítico.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Incluye verificación de presión de red y retirada de piezas sustituidas."),
        com.example.data.model.QuoteTemplate("pilot_tpl_elec_cuadro", "Diagnóstico Cuadro Eléctrico y Cambio Diferencial", com.example.data.model.ServiceCategory.ELECTRICITY, 55.0, 28.0, 1, 24, "Comprobación de derivación a tierra con telurómetro, apriete de bornas y sustitución de diferencial homologado.", false, "Interruptor diferencial 2P 40A 30mA clase A superinmunizado + punteras aisladas.", 25.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Cumple REBT ITC-BT-24. Se entrega medición de disparo en ms."),
        com.example.data.model.QuoteTemplate("pilot_tpl_masonry_ducha", "Cambio de Bañera por Plato de Ducha Antideslizante", com.example.data.model.ServiceCategory.MASONRY, 390.0, 260.0, 2, 24, "Retirada de bañera y escombro a punto limpio, impermeabilización geotextil, plato de resina y sellado antifúngico.", false, "Plato de resina cargas minerales C3 antideslizante, válvula sifónica extraplana, lámina impermeabilizante y adhesivo C2TE.", 0.0, true, "IVA", 0.10, "50% inicio / 50% entrega", 30, false, "IVA reducido 10% vivienda habitual. Mampara no incluida salvo anexo."),
        com.example.data.model.QuoteTemplate("pilot_tpl_climate_split", "Revisión Completa Split Inverter y Carga de Gas", com.example.data.model.ServiceCategory.CLIMATE, 65.0, 30.0, 1, 12, "Limpieza antibacteriana de filtros y turbina, comprobación de presiones de circuito y recarga de refrigerante.", false, "Refrigerante R32/R410A (hasta 400g), spray higienizante certificado y prueba de estanqueidad con nitrógeno.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, false, "Ejecutado por instalador RITE y gases fluorados habilitado."),
        com.example.data.model.QuoteTemplate("pilot_tpl_locksmith_bombin", "Apertura Limpia y Cambio de Bombín Antibumping", com.example.data.model.ServiceCategory.LOCKSMITH, 70.0, 45.0, 1, 24, "Apertura sin dañar puerta ni marco y sustitución de cilindro europeo antibumping con 5 llaves incopiables.", false, "Bombín seguridad alta gama antibumping/antiganzúa + tarjeta de propiedad y 5 llaves.", 25.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, true, "Cerrajero UCES acreditado. Asistencia urgente 24h sin rotura."),
        com.example.data.model.QuoteTemplate("pilot_tpl_painting_salon", "Saneado de Humedad y Pintura Plástica Lavable", com.example.data.model.ServiceCategory.PAINTING, 240.0, 95.0, 2, 12, "Protección de mobiliario y suelos, tratamiento antimoho, imprimación selladora y 2 manos de pintura plástica lavable.", false, "Pintura ecológica mate lavable 15L, imprimación antihumedad al agua, masilla de renovación y cintas.", 0.0, true, "IVA", 0.21, "50% inicio / 50% entrega", 30, false, "Incluye limpieza final de obra y repaso de rodapiés."),
        com.example.data.model.QuoteTemplate("pilot_tpl_gardening_riego", "Poda de Setos y Programador de Riego Automático", com.example.data.model.ServiceCategory.GARDENING, 140.0, 75.0, 1, 12, "Recorte y perfilado de setos perimetrales, retirada de restos vegetales e instalación de riego por goteo programable.", false, "Programador digital 4 zonas, 50m tubería gotero autocompensante, electroválvulas y mantillo orgánico.", 15.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 20, false, "Gestión ecológica de poda incluida."),
        com.example.data.model.QuoteTemplate("pilot_tpl_pool_depuradora", "Puesta a Punto Depuradora y Clorador Salino", com.example.data.model.ServiceCategory.POOL_CLEANING, 110.0, 85.0, 1, 12, "Limpieza de vaso, renovación de vidrio filtrante, calibración de sondas pH/Redox y ajuste de cloración salina.", false, "2 sacos de vidrio filtrante activado, solución tampón pH4/pH7 y reactivos DPD.", 20.0, true, "IVA", 0.21, "Escrow FIXORA al finalizar", 15, false, "Entrega de informe químico de equilibrado de agua.")
    )

    // Only custom templates are persisted; failures are ignored.
    internal fun savePersistedQuoteTemplates(templates: List<com.example.data.model.QuoteTemplate>) {
        // The in-memory list has already been replaced before this runs. If an exception is thrown
        // here, the screen still shows the change even though nothing was written.
        runCatching {
            val jsonArray = org.json.JSONArray()
            // For example, a list of three templates of which only one has isCustom true is stored
            // as a one-element JSON array.
            templates.filter { it.isCustom }.forEach { t ->
                jsonArray.put(t.toJson())
            }
            // The whole array is written under a single key each time. It replaces the previous
            // value rather than merging with it.
            quoteTemplatePrefs.edit().putString(Companion.KEY_TEMPLATES_JSON, jsonArray.toString()).apply()
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun selectTemplateForQuote(template: com.example.data.model.QuoteTemplate?) {
        _selectedTemplateForQuote.value = template
    }

    fun addQuoteTemplate(template: com.example.data.model.QuoteTemplate) {
        // Setting isCustom to true makes the template pass the filter in
        // savePersistedQuoteTemplates.
        val customTemplate = template.copy(isCustom = true)
        // The id is not checked here, so adding a template whose id is already in the list leaves
        // two entries with that id. updateQuoteTemplate is the method that replaces by id.
        val updatedList = listOf(customTemplate) + _quoteTemplates.value
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        // When offline, the action is queued with a label, the category title and the template's
        // JSON. Otherwise the sync runs right away on the IO dispatcher.
        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.SYNC_QUOTE_TEMPLATE,
                "Nueva Plantilla: ${customTemplate.title}",
                customTemplate.category.title,
                customTemplate.toJson().toString()
            )
        } else {
            // The coroutine belongs to viewModelScope, so it is cancelled if the view model is
            // cleared before the call finishes.
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.syncQuoteTemplate(customTemplate)
            }
        }
    }

    /**
     * Works as an upsert: an existing id is replaced in place, and an unknown id is added at the
     * front, as add does.
     */
    fun updateQuoteTemplate(template: com.example.data.model.QuoteTemplate) {
        val customTemplate = template.copy(isCustom = true)
        val currentList = _quoteTemplates.value
        // For example, with the list [a, b, c], updating b keeps the order [a, b', c], while
        // updating an unknown id d gives [d, a, b, c].
        val exists = currentList.any { it.id == customTemplate.id }
        val updatedList = if (exists) {
            // Every entry with a matching id is replaced, not only the first.
            currentList.map { if (it.id == customTemplate.id) customTemplate else it }
        } else {
            listOf(customTemplate) + currentList
        }
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.SYNC_QUOTE_TEMPLATE,
                "Actualizar Plantilla: ${customTemplate.title}",
                customTemplate.category.title,
                customTemplate.toJson().toString()
            )
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.syncQuoteTemplate(customTemplate)
            }
        }
    }

    /**
     * Every entry with this id is removed. An unknown id leaves the list unchanged, but the list
     * is still persisted and a delete is still queued or sent.
     */
    fun deleteQuoteTemplate(templateId: String) {
        val updatedList = _quoteTemplates.value.filter { it.id != templateId }
        _quoteTemplates.value = updatedList
        savePersistedQuoteTemplates(updatedList)

        // Only the id is queued, because there is no template left to serialize.
        if (OfflineSyncManager.isOffline()) {
            OfflineSyncManager.enqueueAction(
                com.example.data.offline.OfflineActionType.DELETE_QUOTE_TEMPLATE,
                "Eliminar Plantilla",
                "ID $templateId",
                """{"id":"$templateId"}"""
            )
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                firestorePlatformSync.deleteCloudQuoteTemplate(templateId)
            }
        }
    }

    /**
     * This returns the repository's flow directly. It is not cached, so each call gives a separate
     * flow.
     */
    fun getReviewsForPro(proId: String): Flow<List<ReviewEntity>> {
        return repository.getReviewsForPro(proId)
    }

    /**
     * The companion is private, so the preference key is visible only to this class.
     */
    private companion object {
        const val KEY_TEMPLATES_JSON = "templates_json"
    }

    fun submitReview(
        proId: String,
        rating: Int,
        comment: String,
        clientName: String,
        jobTitle: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            // The rating is clamped before it is stored, so 7 is stored as 5 and 0 as 1.
            val addedReview = repository.addReview(proId, rating.coerceIn(1, 5), comment, clientName, jobTitle)
            // The notification runs in a child coroutine, so onSuccess is called as soon as the
            // review is added, without waiting for the notification.
            launch { runReviewSync(addedReview) }
            onSuccess()
        }
    }

    fun viewInvoice(invoice: InvoiceEntity) {
        _selectedInvoice.value = invoice
    }

    fun closeInvoiceDialog() {
        _selectedInvoice.value = null
    }

    fun updateInvoiceTaxRegime(
        invoice: InvoiceEntity,
        taxType: String,
        taxRate: Double,
        onUpdated: (InvoiceEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            val updated = repository.updateInvoiceTaxRegime(invoice, taxType, taxRate)
            // Only replace the shown invoice if the dialog still holds the same id, so an update
            // that finishes after the user closed or switched invoices does not reopen or
            // overwrite it.
            if (_selectedInvoice.value?.id == invoice.id) {
                _selectedInvoice.value = updated
            }
            launch { notifyTaxRegimeUpdated(updated) }
            onUpdated(updated)
        }
    }

    fun updateInvoiceFiscalDetails(
        invoice: InvoiceEntity,
        taxType: String,
        taxRate: Double,
        irpfRate: Double,
        clientTaxId: String,
        onUpdated: (InvoiceEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            val updated = repository.updateInvoiceFiscalDetails(invoice, taxType, taxRate, irpfRate, clientTaxId)
            if (_selectedInvoice.value?.id == invoice.id) {
                _selectedInvoice.value = updated
            }
            launch { notifyFiscalInvoiceUpdated(updated) }
            onUpdated(updated)
        }
    }

    fun openInvoiceForRequest(requestId: String) {
        viewModelScope.launch {
            // Check if already exists
            val existing = allInvoices.value.find { it.requestId == requestId }
            // An invoice already linked to this request is shown as it is, so repeated calls never
            // generate a second one.
            if (existing != null) {
                _selectedInvoice.value = existing
                return@launch
            }

            // With no matching request, nothing is generated and the selection stays unchanged.
            val request = allRequests.value.find { it.id == requestId } ?: return@launch
            // Takes the first quote whose requestId matches; with no match, quote is passed as
            // null and the fixed professional id below is used.
            val acceptedQuote = allQuotes.value.find { it.requestId == requestId }
            val proId = acceptedQuote?.proId ?: "pro_1"
            val professional = allProfessionals.value.find { it.id == proId }
            
            // Generate
            val invoice = repository.generateInvoiceForRequest(
                request = request,
                quote = acceptedQuote,
                professional = professional,
                client = _currentAccount.value,
                taxType = _selectedFiscalTaxType.value,
                taxRate = _selectedFiscalTaxRate.value
            )
            // The client and fiscal tax values used above are read when the invoice is generated,
            // so later changes to them do not alter this invoice.
            _selectedInvoice.value = invoice
            launch { openInvoiceImpl(invoice) }
        }
    }

    /*
     * Holds the screen state for the app. It opens the database, passes every DAO into one repository,
     * and exposes accounts and plan configurations as state flows. The privacy actions read the
     * current account and the consent flags, then either build a data-export JSON string or record an
     * anonymization request in the security audit log. Dialog visibility and the consent toggles are
     * plain mutable flows that the UI writes and reads directly. Storage work runs in viewModelScope,
     * so it is cancelled when the view model is cleared, and results come back through callbacks.
     */

    fun openDataPrivacyDialog() {
        _showDataPrivacyDialog.value = true
    }

    fun closeDataPrivacyDialog() {
        _showDataPrivacyDialog.value = false
    }

    // Export My Data (GDPR)
    fun exportUserGdprData(): String {
        // A missing account still yields a full export, with placeholder id, name, email, role and
        // status filling the profile fields.
        val user = _currentAccount.value
        val email = user?.email ?: "cliente@servicio.example"
        
        // A request matches when its client name equals the account name, ignoring case. With no
        // account this list is always empty.
        val relatedRequests = allRequests.value.filter { user != null && it.clientName.equals(user.name, ignoreCase = true) }
        // Invoices are matched by email, so with no account they are compared against the
        // placeholder address instead.
        val relatedInvoices = allInvoices.value.filter { it.clientEmail.equals(email, ignoreCase = true) }

        return """
        {
          "rgpd_export_meta": {
            "reglamento": "RGPD (UE) 2016/679 / LOPDGDD 3/2018",
            "exportDate": "${System.currentTimeMillis()}",
            "dpoContact": "dpo@servicio.example",
            "cifResponsable": "B-00000000 (EMPRESA EJEMPLO S.L.)"
          },
          "userProfile": {
            "id": "${user?.id ?: "usr_guest"}",
            "name": "${user?.name ?: "Cliente Ejemplo"}",
            "email": "$email",
            "role": "${user?.role ?: "CLIENT"}",
            "verificationStatus": "${user?.verificationStatus ?: "NONE"}"
          },
          "activeConsents": {
            "gpsLiveTracking": ${consentGpsRadar.value},
            "contactWithPros": ${consentContactSharing.value},
            "directMarketing": ${consentDirectMarketing.value}
          },
          "serviceRequestsCount": ${relatedRequests.size},
          "invoicesCount": ${relatedInvoices.size},
          "dataSecurity": {
            "storage": "Local Encrypted SQLite / AES-256 Room",
            "transmission": "TLS 1.3 End-to-End Encryption"
          }
        }
        """.trimIndent()
    }

    // Anonymize Account (Art. 17 GDPR - Right to be Forgotten)
    fun requestAccountAnonymization(onResult: (Boolean, String) -> Unit) {
        // The callback always receives true. Only a present account adds an audit entry before it
        // runs.
        viewModelScope.launch {
            val user = _currentAccount.value
            if (user != null) {
                // Perform security audit log
                repository.logSecurityEvent(
                    eventType = "GDPR_ANONYMIZATION_REQUEST",
                    email = user.email,
                    ipAddress = "192.168.1.100",
                    details = "Solicitud de derecho al olvido (Art. 17 RGPD) registrada para el usuario ${user.id}."
                )
                onResult(true, "Solicitud de anonimización registrada conforme al Art. 17 RGPD. Tus datos personales serán disociados en un plazo máximo de 72 horas hábiles.")
            } else {
                onResult(true, "Solicitud de ejercicio de derechos ARCO registrada con éxito.")
            }
        }
    }

    // --- Repeticiones de Servicios ---
    fun repeatServiceRequest(request: ServiceRequestEntity, onCompleted: (ServiceRequestEntity) -> Unit) {
        viewModelScope.launch {
            val newReq = repository.repeatServiceRequest(request)
            // The follow-up runs as a child coroutine, so onCompleted fires as soon as the copy
            // exists, without waiting for it. The follow-up is still cancelled along with
            // viewModelScope.
            launch {
                RepeatServiceRequestBlock(this@MainViewModel, newReq).execute()
            }
            onCompleted(newReq)
        }
    }

    fun getPlanConfig(tier: SubscriptionTier): PlanConfigEntity {
        val configList = planConfigs.value
        // The lookup falls back from the exact tier to BASIC, then PREMIUM, then a built-in
        // default. For example, with an empty list (nothing collected yet), any tier gets a new
        // entity carrying that tier's name, title and commission text, 10.0, 0.0 and every flag
        // set to true.
        return configList.find { it.tierId == tier.name } ?: configList.find { it.tierId == "BASIC" } ?: configList.find { it.tierId == "PREMIUM" } ?: PlanConfigEntity(
            tier.name,
            tier.title,
            10.0,
            0.0,
            tier.commissionDescription,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
        )
    }

    /*
     * Updates one subscription plan's price, commission, description, duration, free trial and title,
     * but only for a director-admin session. All work runs in a single viewModelScope coroutine. It
     * checks the session, finds the stored plan, layers the non-null arguments over it, saves it and
     * starts sync coroutines. When a base professional tier changes, the same values are copied onto
     * the peer base tiers. The caller gets the outcome through onResult.
     */

    /**
     * A null duration, unit or trial argument keeps the stored value. onResult gets a success flag
     * and a Spanish message.
     */
    fun updatePlanPricingAndCommission(
        tierId: String,
        newPrice: Double,
        newCommission: Double,
        newDescription: String,
        durationValue: Int?,
        durationUnit: String?,
        freeTrialDays: Int?,
        customTitle: String?,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The rejection returns before any read or write, so nothing is changed.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede modificar tarifas o planes.")
                return@launch
            }

            val currentList = planConfigs.value
            // The plan is looked up in the in-memory flow first, then in the repository. If
            // neither has it, a new entity is built from the arguments, titled "Profesional
            // Verificado" when customTitle is null.
            val existing = currentList.find { it.tierId == tierId } ?: repository.getPlanConfig(tierId) ?: PlanConfigEntity(
                tierId = tierId,
                title = customTitle ?: "Profesional Verificado",
                priceMonthly = newPrice,
                commissionPercentage = newCommission,
                commissionDescription = newDescription
            )

            val finalDurationUnit = durationUnit ?: existing.durationUnit
            // The value is clamped to at least 1, so 0 or -3 becomes 1 before the days are
            // computed.
            val finalDurationVal = (durationValue ?: existing.durationValue).coerceAtLeast(1)
            // A blank customTitle keeps the stored title only on custom plans. Non-custom plans
            // fall back to "Profesional Verificado".
            val finalTitle = if (customTitle.isNullOrBlank()) {
                if (existing.isCustom) existing.title else "Profesional Verificado"
            } else customTitle
            val finalDurationDay = PlanConfigEntity.computeDurationDays(finalDurationVal, finalDurationUnit)

            val updated = existing.copy(
                title = finalTitle,
                priceMonthly = newPrice,
                commissionPercentage = newCommission,
                commissionDescription = newDescription,
                durationValue = finalDurationVal,
                durationUnit = finalDurationUnit,
                durationDays = finalDurationDay,
                freeTrialDays = freeTrialDays ?: existing.freeTrialDays
            )

            // This write finishes before any sync coroutine is launched.
            repository.updatePlanConfig(updated)

            // The sync runs as a child coroutine, so the peer loop and onResult do not wait for
            // it.
            launch { syncUpdatedPlan(updated) }

            // SINCRONIZACIÓN MASIVA: si se actualiza uno de los planes base profesionales,
            // propagar los cambios a los demás planes base (BASIC, PREMIUM)
            if (!updated.isCustom && tierId in listOf("BASIC", "PREMIUM", "UNIFIED")) {
                // UNIFIED updates both BASIC and PREMIUM, while BASIC or PREMIUM updates only the
                // other one. A missing peer is skipped.
                listOf("BASIC", "PREMIUM").filter { it != tierId }.forEach { peerTier ->
                    val peer = repository.getPlanConfig(peerTier)
                    if (peer != null) {
                        // The peer keeps its own tierId and other fields but takes the shared
                        // title, pricing and duration.
                        val updatedPeer = peer.copy(
                            title = "Profesional Verificado",
                            priceMonthly = newPrice,
                            commissionPercentage = newCommission,
                            commissionDescription = newDescription,
                            durationValue = finalDurationVal,
                            durationUnit = finalDurationUnit,
                            durationDays = updated.durationDays,
                            freeTrialDays = updated.freeTrialDays
                        )
                        repository.updatePlanConfig(updatedPeer)
                        launch { syncPeerPlan(updatedPeer) }
                    }
                }
            }

            // Success is reported while the sync coroutines may still be running.
            onResult(
                true,
                "Tarifas de '${updated.title}' actualizadas (${updated.priceWithDurationLabel()}, $newCommission% comisión)."
            )
        }
    }

    /*
     * Admin-side plan management: creating or editing, activating or pausing, and deleting
     * subscription plans. Each entry point launches a coroutine in viewModelScope and checks
     * isDirectorAdminSession before touching the repository. It then writes through the repository and
     * starts the matching side-effect routine as a child coroutine. Results reach the UI only through
     * the onResult callback, as a success flag and a Spanish message.
     */

    fun createOrUpdateCustomPlan(
        tierId: String?,
        title: String,
        price: Double,
        commissionPercentage: Double,
        description: String,
        durationValue: Int,
        durationUnit: String,
        freeTrialDays: Int,
        allowDirectChat: Boolean,
        allowTemplates: Boolean,
        allowCalendar: Boolean,
        allowRadarGps: Boolean,
        allowInvoicing: Boolean,
        allowSoluIA: Boolean,
        allowUrgent24h: Boolean,
        allowPriorityBadge: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The session check comes first, so an unauthorized caller gets no validation feedback
            // and no repository access.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede crear o editar planes.")
                return@launch
            }

            val cleanTitle = title.trim()
            // The title is validated after trimming, so "  ab " becomes "ab" and is rejected.
            if (cleanTitle.length < 3) {
                onResult(false, "Escribe un nombre de plan válido (mínimo 3 caracteres).")
                return@launch
            }
            // The bounds are inclusive: a price of 0 and a commission of 0 or 100 pass, while
            // -0.01 or 100.5 fail.
            if (price < 0.0 || commissionPercentage < 0.0 || commissionPercentage > 100.0) {
                onResult(false, "Revisa el precio (>= 0) y la comisión (0 - 100%).")
                return@launch
            }

            // Duration is at least 1 unit
            val sanitizedValue = durationValue.coerceAtLeast(1)
            // A blank or null tierId creates a new id from the last six digits of the current
            // millis; a clock ending in 654321 gives "PLAN_654321".
            val effectiveId = tierId?.takeIf { it.isNotBlank() }
                ?: "PLAN_${System.currentTimeMillis().toString().takeLast(6)}"
            // Looking up the existing plan keeps its isActive and isCustom flags on edit; a new id
            // defaults both to true.
            val existingPlan = repository.getPlanConfig(effectiveId)
            // Temporary entity, only used to format the duration for the default subtitle
            val subtitle = description.ifBlank {
                "${commissionPercentage.toInt()}% comisión • ${PlanConfigEntity(
                    tierId = effectiveId,
                    title = cleanTitle,
                    priceMonthly = price,
                    commissionPercentage = commissionPercentage,
                    commissionDescription = "",
                    durationValue = sanitizedValue, durationUnit = durationUnit
                ).formattedDuration()}"
            }

            // The duration is stored both as value plus unit and as a day count, using the already
            // sanitized value.
            val durationDays = PlanConfigEntity.computeDurationDays(sanitizedValue, durationUnit)
            // The trial days are clamped, so -5 is saved as 0.
            val planEntity = PlanConfigEntity(
                tierId = effectiveId,
                title = cleanTitle,
                priceMonthly = price,
                commissionPercentage = commissionPercentage,
                commissionDescription = subtitle,
                allowDirectChat = allowDirectChat,
                allowTemplates = allowTemplates,
                allowCalendar = allowCalendar,
                allowRadarGps = allowRadarGps,
                allowInvoicing = allowInvoicing,
                allowSoluIA = allowSoluIA,
                allowUrgent24h = allowUrgent24h,
                allowPriorityBadge = allowPriorityBadge,
                durationValue = sanitizedValue,
                durationUnit = durationUnit,
                durationDays = durationDays,
                freeTrialDays = freeTrialDays.coerceAtLeast(0),
                isActive = existingPlan?.isActive ?: true,
                isCustom = existingPlan?.isCustom ?: true
            )
            repository.updatePlanConfig(planEntity)
            // The side effects run as a separate child coroutine, so the audit log and callback
            // below do not wait for them.
            launch { CustomPlanSync(this@MainViewModel, planEntity).execute() }
            
            val adminEmail = _currentAccount.value?.email ?: "director.admin@mail.example"
            // The log details repeat the title, the price-with-duration label and the commission
            // percentage.
            repository.logSecurityEvent(
                "ADMIN_CUSTOM_PLAN_SAVED",
                adminEmail,
                "127.0.0.1",
                "Plan '${planEntity.title}' (${planEntity.priceWithDurationLabel()}, ${planEntity.commissionPercentage}% comisión) guardado."
            )
            onResult(true, "Plan '${planEntity.title}' guardado (${planEntity.priceWithDurationLabel()} • ${planEntity.commissionPercentage}% com.).")
        }
    }

    /**
     * The default callback ignores the result, so callers may omit it.
     */
    fun togglePlanActive(tierId: String, isActive: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede activar o pausar planes.")
                return@launch
            }

            // An unknown tierId ends silently, without calling onResult.
            val plan = repository.getPlanConfig(tierId) ?: return@launch
            // copy changes only the active flag, leaving price, duration and perks untouched.
            val updatedPlan = plan.copy(isActive = isActive)
            repository.updatePlanConfig(updatedPlan)
            launch { syncToggledPlanActive(updatedPlan) }
            onResult(true, "Plan '${plan.title}' ${if (isActive) "activado" else "pausado"}.")
        }
    }

    fun deleteCustomPlan(tierId: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede eliminar planes.")
                return@launch
            }

            // The three base tiers are protected from deletion, but they still go through the edit
            // path.
            if (tierId == "BASIC" || tierId == "PREMIUM" || tierId == "UNIFIED") {
                onResult(false, "El plan base no se puede eliminar; puedes editar su precio, duración o ventajas.")
                return@launch
            }
            repository.deletePlanConfig(tierId)
            // The side effects get only the id, because the entity has already been deleted.
            launch { CustomPlanDeletion(this@MainViewModel, tierId).execute() }
            onResult(true, "Plan personalizado eliminado correctamente.")
        }
    }

    /*
     * Lets a director-admin session switch individual plan features on or off, and picks which plan
     * configuration applies to the current professional account. togglePlanFeature checks the session,
     * then finds the tier's config in the cached planConfigs flow or the repository. It stores an
     * updated copy, launches child coroutines to sync it, and for non-custom standard tiers mirrors
     * the change onto BASIC and PREMIUM. getActiveProPlanConfig reads planConfigs, _currentAccount and
     * proSettings synchronously and falls back to the UNIFIED configuration.
     */

    // --- Dynamic Plan Features Management ---
    fun togglePlanFeature(
        tierId: String,
        feature: PlanFeature,
        isAllowed: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Maps each feature to exactly one Boolean column through copy, so every other field
            // of the configuration keeps its value.
            fun PlanConfigEntity.withFeature(feature: PlanFeature, isAllowed: Boolean): PlanConfigEntity {
                return when (feature) {
                    PlanFeature.CHATS -> copy(allowDirectChat = isAllowed)
                    PlanFeature.TEMPLATES -> copy(allowTemplates = isAllowed)
                    PlanFeature.CALENDAR -> copy(allowCalendar = isAllowed)
                    PlanFeature.RADAR_GPS -> copy(allowRadarGps = isAllowed)
                    PlanFeature.INVOICING -> copy(allowInvoicing = isAllowed)
                    PlanFeature.SOLU_IA -> copy(allowSoluIA = isAllowed)
                    PlanFeature.URGENT_24H -> copy(allowUrgent24h = isAllowed)
                    PlanFeature.PRIORITY_BADGE -> copy(allowPriorityBadge = isAllowed)
                }
            }

            // Runs before any lookup or write, so a refused session changes nothing.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede modificar ventajas del plan.")
                return@launch
            }
            // Checks the in-memory list first, then the repository; if neither has the tier, the
            // coroutine ends without calling onResult.
            val config = planConfigs.value.find { it.tierId == tierId } ?: repository.getPlanConfig(tierId) ?: return@launch
            
            val updatedConfig = config.withFeature(feature, isAllowed)
            repository.updatePlanConfig(updatedConfig)
            // Runs as a child coroutine, so syncing proceeds concurrently and onResult may fire
            // before it finishes.
            launch { syncToggledPlanFeature(updatedConfig) }
            
            // Standard tiers share their feature toggles: mirror the change onto the other standard tiers.
            if (!updatedConfig.isCustom && (tierId == "BASIC" || tierId == "PREMIUM" || tierId == "UNIFIED")) {
                // Example: "PREMIUM" yields ["BASIC"], "BASIC" yields ["PREMIUM"], and "UNIFIED"
                // yields both; the other tiers' own isCustom flags are not checked.
                val syncTierIds = listOf("BASIC", "PREMIUM").filter { it != tierId }
                for (otherTierId in syncTierIds) {
                    val otherConfig = repository.getPlanConfig(otherTierId)
                    if (otherConfig != null) {
                        val syncedOtherConfig = otherConfig.withFeature(feature, isAllowed)
                        repository.updatePlanConfig(syncedOtherConfig)
                        launch { syncPlanFeatureSibling(syncedOtherConfig) }
                    }
                }
            }
            // The message uses the updated config's title, not the raw tierId.
            val stateWord = if (isAllowed) "desbloqueado" else "bloqueado"
            onResult(true, "Beneficio '${feature.title}' $stateWord para ${updatedConfig.title}.")
        }
    }

    fun getActiveProPlanConfig(): PlanConfigEntity {
        val currentConfigs = planConfigs.value
        val account = _currentAccount.value?.takeIf { it.role == "PRO" }
        val settings = proSettings.value
        val preferredTierIds = listOfNotNull(
            account?.trialTier?.takeIf { it.isNotBlank() },
            settings?.subscriptionTier?.takeIf { it.isNotBlank() },
            settings?.trialTier?.takeIf { it.isNotBlank() }
        )

        // Tries candidates in order: account trial tier, then settings subscription tier, then
        // settings trial tier. For example, if the account trial tier is "PREMIUM" with no such
        // config but "BASIC" exists for the subscription, BASIC is returned.
        return preferredTierIds.firstNotNullOfOrNull { tierId ->
            currentConfigs.find { it.tierId == tierId }
        } ?: getPlanConfig(SubscriptionTier.UNIFIED)
    }

    fun updateProSubscriptionTier(accountId: String, proId: String, newTier: SubscriptionTier, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false)
                return@launch
            }
            if (newTier == SubscriptionTier.PREMIUM) {
                repository.upgradeProfessionalToPremium(accountId, proId)
            } else {
                repository.updateProSubscription(SubscriptionTier.BASIC)
                val acc = repository.getAccountById(accountId)
                if (acc != null) {
                    repository.updateAccount(acc.copy(verificationStatus = "VERIFIED"))
                }
            }
            launch { syncProSubscriptionTier(accountId, proId) }

            // Audit log
            val directorUsername = _currentAccount.value?.email ?: "director@mail.example"
            repository.logSecurityEvent(
                eventType = "SUBSCRIPTION_UPDATE",
                email = directorUsername,
                ipAddress = "192.168.1.100",
                details = "Administrador actualizó la suscripción de $proId a ${newTier.name}."
            )
            onResult(true)
        }
    }

    fun selectProPlanConfig(plan: PlanConfigEntity, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val acc = _currentAccount.value
            val proId = if (acc != null && acc.role == "PRO") acc.id else "pro_1"
            val planTitle = plan.title
            val updatedAcc = repository.applyProPlanSelection(plan, proId, acc?.id)
            if (updatedAcc != null) {
                _currentAccount.value = updatedAcc
            }
            launch { SelectProPlanConfigWork(this@MainViewModel, proId, updatedAcc, acc).run() }
            onResult(true, "Plan '$planTitle' activado (${plan.priceWithDurationLabel()} • ${plan.commissionPercentage}% comisión).")
        }
    }

    fun isFeatureAllowedForPro(feature: PlanFeature): Boolean {
        return getActiveProPlanConfig().isFeatureAllowed(feature)
    }

    /*
     * Runs Director-only admin operations against the local database: creating client or professional
     * accounts, resetting passwords and taking backup snapshots. Each action launches in
     * viewModelScope, checks the Director session, validates input, calls the repository, writes a
     * security-log entry where it succeeds, and answers through an onResult callback. Security logs
     * and backups are exposed as StateFlows that keep collecting for five seconds after the last
     * subscriber leaves. _currentAccount supplies the actor for log entries and _userLocation supplies
     * the area given to new professionals.
     */

    // OPERACIONES ADMIN EXTRA
    fun adminCreateAccount(
        name: String,
        email: String,
        password: String,
        role: String,
        businessName: String = "",
        nifCif: String = "",
        phone: String = "",
        category: String = "GESTOR LIMPIEZA",
        planTier: com.example.data.model.SubscriptionTier = com.example.data.model.SubscriptionTier.BASIC,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // The session check runs inside the coroutine, so even a refused call answers through
            // onResult asynchronously.
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede registrar cuentas.")
                return@launch
            }
            val trimmedEmail = email.trim()
            // Blocks an ADMIN role in any letter case and the reserved Director email, so no
            // second admin account can be made here.
            if (role.equals("ADMIN", ignoreCase = true) ||
                trimmedEmail.equals("director@mail.example", ignoreCase = true)) {
                onResult(false, "No se pueden crear cuentas de Administrador adicionales.")
                return@launch
            }

            // The lookup uses the trimmed email, and a match stops creation before anything is
            // written.
            val existing = repository.getAccountByEmail(trimmedEmail)
            if (existing != null) {
                onResult(false, "Ya existe una cuenta registrada con el correo $trimmedEmail")
                return@launch
            }

            // Only the exact string PRO takes this branch; any other role, including pro in lower
            // case, becomes a client account.
            if (role == "PRO") {
                val loc = _userLocation.value
                // The registration code ends with the last six digits of the millisecond clock,
                // e.g. 1712345678901 gives ADMIN-AUDITED-RC-678901; a blank phone or neighborhood
                // is replaced by a fixed fallback.
                val createdProAcc = repository.registerProfessionalAccount(
                    name.trim(),
                    trimmedEmail,
                    password.trim(),
                    businessName.trim(),
                    nifCif.trim(),
                    category,
                    "ADMIN-AUDITED-RC-${System.currentTimeMillis().toString().takeLast(6)}",
                    "Certificado Oficial Alta Admin",
                    phone.trim().takeIf { it.isNotBlank() } ?: "+34 600 000 000",
                    loc.neighborhoodName.ifBlank { "Tu zona actual" },
                    tier = planTier,
                    postalCode = loc.postalCode
                )
                // This child coroutine lets the log entry and onResult below go ahead without
                // waiting for AdminCreateAccountSync.
                launch { AdminCreateAccountSync(this@MainViewModel, createdProAcc)() }
            } else {
                repository.registerClientAccount(name.trim(), trimmedEmail, password.trim())
            }

            // With no account in the session, the Director email is used, so the log entry always
            // names an actor.
            val adminEmail = _currentAccount.value?.email ?: "director@admin.example"
            repository.logSecurityEvent("ADMIN_ACCOUNT_CREATED", adminEmail, "127.0.0.1", "Director dio de alta la cuenta $trimmedEmail ($role)")
            onResult(true, "Cuenta $trimmedEmail registrada en el espacio de almacenamiento local.")
        }
    }

    /**
     * onResult defaults to a no-op, so callers may ignore the outcome.
     */
    fun adminResetPassword(email: String, newPass: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) {
                onResult(false, "Solo el Administrador Director autorizado puede restablecer claves.")
                return@launch
            }
            val trimmedEmail = email.trim()
            if (trimmedEmail.equals("director@mail.example", ignoreCase = true)) {
                onResult(false, "La contraseña exclusiva del Director no puede modificarse.")
                return@launch
            }
            // A false result is reported as a missing account, and nothing is logged in that case.
            val success = repository.updatePassword(trimmedEmail, newPass.trim())
            if (success) {
                val adminEmail = _currentAccount.value?.email ?: "director@admin.example"
                repository.logSecurityEvent("ADMIN_PASSWORD_RESET", adminEmail, "127.0.0.1", "Director actualizó la contraseña de $trimmedEmail")
                onResult(true, "Contraseña actualizada correctamente para $trimmedEmail")
            } else {
                onResult(false, "No se encontró la cuenta con correo $trimmedEmail")
            }
        }
    }

    fun createBackupSnapshot(description: String = "Copia manual de administrador", onResult: (BackupSnapshotEntity) -> Unit = {}) {
        viewModelScope.launch {
            // A non-Director call returns silently: the flag is never set and onResult is never
            // called.
            if (!isDirectorAdminSession()) return@launch
            _isBackingUp.value = true
            // Holds isBackingUp true for at least 500 ms before the snapshot is taken.
            delay(500)
            val snap = repository.createBackupSnapshot(description)
            // BackupSnapshotSync runs in its own child coroutine, so the flag is cleared and onResult
            // fires without waiting for it.
            launch { BackupSnapshotSync(this@MainViewModel, snap).execute() }
            _isBackingUp.value = false
            onResult(snap)
        }
    }

    /*
     * Holds the screen state for the main UI: appointment lists built from the repository, flags for
     * the calendar and booking dialogs, and admin-only controls for a global broadcast and a
     * maintenance lock. Appointment flows start from repository.allAppointments. They are narrowed to
     * the current account and then to the next few days, and each is shared through stateIn with a
     * five-second WhileSubscribed window. Admin actions follow one order: check
     * isDirectorAdminSession, build the record, save it through AppPreferencesManager and push it into
     * its MutableStateFlow, then publish and log in a coroutine before calling onResult. Incoming
     * cloud copies of the broadcast and the lock are written back into the same preferences and flows.
     */

    fun setSelectedCalendarDate(dateStr: String) {
        _selectedCalendarDate.value = dateStr
    }

    /**
     * A null argument keeps the date already selected and only shows the dialog.
     */
    fun openCalendarDialog(dateStr: String? = null) {
        if (dateStr != null) {
            _selectedCalendarDate.value = dateStr
        }
        _showCalendarDialog.value = true
    }

    fun closeCalendarDialog() {
        _showCalendarDialog.value = false
    }

    /**
     * Both targets are overwritten on every call, so opening with no arguments clears a target
     * left from an earlier open.
     */
    fun openBookAppointmentDialog(targetPro: ProfessionalEntity? = null, targetRequest: ServiceRequestEntity? = null) {
        _appointmentTargetPro.value = targetPro
        _appointmentTargetRequest.value = targetRequest
        _showBookAppointmentDialog.value = true
    }

    /**
     * Targets are reset on close, so the next open never sees a stale professional or request.
     */
    fun closeBookAppointmentDialog() {
        _showBookAppointmentDialog.value = false
        _appointmentTargetPro.value = null
        _appointmentTargetRequest.value = null
    }

    // ================================================================
    // FUNCIONES DE CONSUMO DE DATOS E INTERACCIONES
    // ================================================================

    private fun logSecurityAction(actionType: String, description: String, relatedEntity: String = "SISTEMA") {
        // Runs in its own coroutine and reads the account when it starts. With no session, the
        // entry is credited to a placeholder email; the actor's role and the related entity go
        // into the details.
        viewModelScope.launch {
            val account = _currentAccount.value
            repository.logSecurityEvent(
                email = account?.email ?: "anonymous@app.example",
                ipAddress = "127.0.0.1",
                eventType = actionType,
                details = "$description [${account?.role ?: "CLIENT"} • $relatedEntity]"
            )
        }
    }

    fun deleteBackup(id: String) {
        viewModelScope.launch {
            // The gate is checked inside the coroutine, before the repository call. A non-director
            // session returns without deleting or logging.
            if (!isDirectorAdminSession()) return@launch
            repository.deleteBackup(id)
            launch { BackupDeletion(this@MainViewModel, id).execute() }
            launch { logSecurityAction("BACKUP_DELETE", "Respaldo eliminado: $id", id) }
        }
    }

    fun runSecurityIntegrityCheck(onResult: (SecurityAuditLogEntity) -> Unit = {}) {
        viewModelScope.launch {
            if (!isDirectorAdminSession()) return@launch
            // onResult gets the repository's audit entry only after the check finishes, and it
            // runs on viewModelScope's main dispatcher.
            val result = repository.runSecurityIntegrityCheck()
            launch { syncSecurityIntegrityCheck(result) }
            launch { logSecurityAction("SECURITY_CHECK", "Verificación de integridad ejecutada") }
            onResult(result)
        }
    }

    fun sendAdminBroadcast(
        title: String,
        message: String,
        category: String = "AVISO",
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // The gate and the validation run synchronously. A rejection calls onResult at once with a
        // message for the user, and nothing is saved or published.
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede enviar avisos globales.")
            return
        }
        val cleanMessage = message.trim()
        if (cleanMessage.isBlank()) {
            onResult(false, "Escribe el texto del mensaje antes de enviarlo.")
            return
        }
        // A blank title falls back to a fixed default. The title is capped at 140 characters and
        // the message at 1500.
        val cleanTitle = title.trim().ifBlank { "Comunicado de Dirección SOLUHOGAR" }
        // The category is upper-cased with Locale.ROOT, so the match does not depend on the device
        // locale. "urgente" becomes URGENTE, while an unknown value such as "info" becomes AVISO.
        val normalizedCategory = category.uppercase(Locale.ROOT).let {
            if (it in setOf("AVISO", "MANTENIMIENTO", "CORRECCION", "MENCION", "URGENTE")) it else "AVISO"
        }
        val app = getApplication<Application>()
        val senderEmail = _currentAccount.value?.email ?: "director@admin.example"
        // The id is built from the current time in milliseconds, so each send gets a fresh id and
        // receivers treat it as a new broadcast.
        val broadcast = AdminBroadcastMessage(
            id = "bcast_${System.currentTimeMillis()}",
            title = cleanTitle.take(140),
            message = cleanMessage.take(1500),
            category = normalizedCategory,
            sentBy = senderEmail,
            sentAtMillis = System.currentTimeMillis(),
            isActive = true
        )
        // The broadcast is saved and emitted before publishing, so this device shows it at once
        // while the repository call is still pending.
        AppPreferencesManager.saveAdminBroadcast(app, broadcast)
        _adminBroadcastMessage.value = broadcast
        // Replaces only the in-memory dismissed id, so an earlier dismissal no longer hides the
        // new broadcast here. The dismissed id saved in preferences is left as it was.
        _dismissedBroadcastId.value = ""

        // onResult(true) runs only after publishAdminBroadcast returns, by which time the local
        // copy is already saved and shown.
        viewModelScope.launch {
            SendAdminBroadcastWork(onResult, this@MainViewModel, cleanTitle, cleanMessage, app, broadcast, senderEmail, normalizedCategory).run()
        }
    }

    fun clearAdminBroadcast(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede retirar avisos globales.")
            return
        }
        val app = getApplication<Application>()
        val previous = _adminBroadcastMessage.value
        // The closing record reuses the previous id, title and category, so receivers can tell
        // which broadcast ended. isActive false with an empty message is what
        // handleIncomingAdminBroadcast treats as a removal.
        val closed = AdminBroadcastMessage(
            id = previous?.id?.takeIf { it.isNotBlank() } ?: "bcast_closed",
            title = previous?.title?.takeIf { it.isNotBlank() } ?: "Comunicado cerrado",
            message = "",
            category = previous?.category ?: "AVISO",
            sentBy = _currentAccount.value?.email ?: "director@admin.example",
            sentAtMillis = System.currentTimeMillis(),
            isActive = false
        )
        // Local state is cleared before publishing, so the banner disappears on this device
        // straight away.
        AppPreferencesManager.saveAdminBroadcast(app, null)
        _adminBroadcastMessage.value = null

        viewModelScope.launch {
            logSecurityAction("ADMIN_BROADCAST_CLEAR", closed.title)
            PublishClosedAdminBroadcast(onResult, this@MainViewModel, closed)()
        }
    }

    fun dismissAdminBroadcast() {
        // With no current broadcast there is nothing to dismiss, and the call returns.
        val broadcastId = _adminBroadcastMessage.value?.id ?: return
        val app = getApplication<Application>()
        // Saves the id so it is read back by handleIncomingAdminBroadcast when the next cloud copy
        // arrives.
        AppPreferencesManager.markBroadcastDismissed(app, broadcastId)
        _dismissedBroadcastId.value = broadcastId
    }

    fun setMaintenanceLock(
        enabled: Boolean,
        title: String = "SOLUHOGAR en Mantenimiento",
        message: String = "Estamos realizando mejoras técnicas en la plataforma. Volveremos en breve.",
        estimatedReturnText: String = "",
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        if (!isDirectorAdminSession()) {
            onResult(false, "Solo el Administrador Director puede bloquear o desbloquear la app.")
            return
        }
        val app = getApplication<Application>()
        val senderEmail = _currentAccount.value?.email ?: "director@admin.example"
        // A blank title or message falls back to a default. Lengths are capped at 140 for the
        // title, 1500 for the message and 120 for the return text. The record is stored whether it
        // enables or disables the lock.
        val nextLock = AppMaintenanceLockState(
            isLocked = enabled,
            title = title.trim().ifBlank { "SOLUHOGAR en Mantenimiento" }.take(140),
            message = message.trim().ifBlank { "Estamos realizando mejoras técnicas y de seguridad en SOLUHOGAR. Volveremos enseguida." }.take(1500),
            estimatedReturnText = estimatedReturnText.trim().take(120),
            updatedBy = senderEmail,
            updatedAtMillis = System.currentTimeMillis()
        )
        // Same order as broadcasts: save, emit, then publish and log asynchronously.
        AppPreferencesManager.saveMaintenanceLock(app, nextLock)
        _maintenanceLockState.value = nextLock

        viewModelScope.launch {
            setMaintenanceLockAction(this@MainViewModel, nextLock, enabled, senderEmail, onResult)
        }
    }

    /**
     * A null, inactive or blank-message broadcast clears both the saved copy and the flow. This
     * matches what clearAdminBroadcast publishes.
     */
    internal fun handleIncomingAdminBroadcast(cloudBroadcast: AdminBroadcastMessage?) {
        val app = getApplication<Application>()
        if (cloudBroadcast == null || !cloudBroadcast.isActive || cloudBroadcast.message.isBlank()) {
            AppPreferencesManager.saveAdminBroadcast(app, null)
            _adminBroadcastMessage.value = null
            return
        }

        // Captured before the overwrite, so the check below can tell a new broadcast from a repeat
        // of the one already shown.
        val previousId = _adminBroadcastMessage.value?.id
        AppPreferencesManager.saveAdminBroadcast(app, cloudBroadcast)
        _adminBroadcastMessage.value = cloudBroadcast
        // Reloaded from preferences, which markBroadcastDismissed writes, so any in-memory value
        // set by sendAdminBroadcast is replaced.
        _dismissedBroadcastId.value = AppPreferencesManager.loadDismissedBroadcastId(app)

        // Notify only for a broadcast that is new and not dismissed by the user
        if (cloudBroadcast.id != previousId && cloudBroadcast.id != _dismissedBroadcastId.value) {
            // runCatching discards any failure while showing the notification, so the state
            // already updated above stays in place.
            runCatching {
                SystemNotificationHelper.showLocalNotification(
                    context = app,
                    title = cloudBroadcast.title.ifBlank { "Comunicado SOLUHOGAR" },
                    message = cloudBroadcast.message
                )
            }
        }
    }

    internal fun handleIncomingMaintenanceLock(cloudLock: AppMaintenanceLockState?) {
        // Unlike broadcasts, a null lock is ignored and the current state is kept. Any non-null
        // state, enabled or not, replaces both the saved and the in-memory copy.
        if (cloudLock == null) return
        val app = getApplication<Application>()
        AppPreferencesManager.saveMaintenanceLock(app, cloudLock)
        _maintenanceLockState.value = cloudLock
    }

    /*
     * Turns appointment actions from the UI into repository writes, each running in its own
     * viewModelScope coroutine. Scheduling saves the appointment, moves the selected calendar date to
     * it and closes the booking dialog. It then either queues an offline action or starts a
     * notification. Status changes and deletes always finish the repository write before a child
     * coroutine sends the matching notification.
     */

    fun scheduleNewAppointment(
        requestId: String?,
        serviceTitle: String,
        category: String,
        clientName: String,
        clientEmail: String,
        clientPhone: String,
        clientAddress: String,
        proId: String,
        proName: String,
        proPhone: String,
        appointmentDate: Long,
        dateDisplay: String,
        timeSlot: String,
        notes: String,
        onResult: (AppointmentEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            // Suspends until the repository returns the stored entity, whose id later goes into
            // the offline payload or the notification; the status is always CONFIRMADA here.
            val apt = repository.scheduleAppointment(
                requestId = requestId,
                serviceTitle = serviceTitle,
                category = category,
                clientName = clientName,
                clientEmail = clientEmail,
                clientPhone = clientPhone,
                clientAddress = clientAddress,
                proId = proId,
                proName = proName,
                proPhone = proPhone,
                appointmentDate = appointmentDate,
                dateDisplay = dateDisplay,
                timeSlot = timeSlot,
                notes = notes,
                status = "CONFIRMADA"
            )
            // Jump the calendar to the new appointment date
            _selectedCalendarDate.value = dateDisplay
            closeBookAppointmentDialog()

            // Read only after the local write, so the appointment is saved either way; exactly one
            // of queueing or notifying happens.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.SCHEDULE_APPOINTMENT,
                    title = "Cita: $serviceTitle",
                    summary = "$dateDisplay • $timeSlot ($proName)",
                    payloadJson = "{\"id\":\"${apt.id}\",\"requestId\":\"${requestId ?: ""}\"}"
                )
            } else {
                // Started as a child so onResult below runs without waiting for the notification
                // to finish.
                launch {
                    syncNewAppointment(apt)
                }
            }
            onResult(apt)
        }
    }

    fun updateAppointmentStatus(id: String, newStatus: String) {
        viewModelScope.launch {
            repository.updateAppointmentStatus(id, newStatus)
            // Starts only after the repository update returns, so the notification reflects the
            // saved status.
            launch {
                syncAppointmentStatus(id, newStatus)
            }
        }
    }

    fun dismissAppointmentReminder(id: String) {
        viewModelScope.launch {
            repository.dismissAppointmentReminder(id)
        }
    }

    fun deleteAppointment(id: String) {
        viewModelScope.launch {
            repository.deleteAppointment(id)
            // Starts only after the repository delete returns.
            launch {
                AppointmentDeletion(this@MainViewModel, id).execute()
            }
        }
    }

    internal data class ProFilterCriteria(
        val query: String,
        val cat: ServiceCategory?,
        val premiumOnly: Boolean,
        val favsOnly: Boolean
    )

    fun setIsAutoTranslateEnabled(enabled: Boolean) {
        _isAutoTranslateEnabled.value = enabled
        repository.chatPrefs.saveIsAutoTranslateEnabled(enabled)
    }

    /**
     * Fields of the professional registration form bundled into one value. postalCodes arrives as
     * a single string.
     */
    data class ProfessionalRegisterPayload(
        val businessName: String,
        val category: ServiceCategory,
        val description: String,
        val serviceCoverage: String,
        val primaryColor: String,
        val initialAvailabilityStatus: ProAvailabilityStatus,
        val isEmergency24h: Boolean,
        val clientEmail: String,
        val address: String,
        val postalCodes: String
    )

    /**
     * Editable fields of an existing professional profile, again with postal codes as one string.
     */
    data class ProfessionalEditPayload(
        val description: String,
        val serviceCoverage: String,
        val isEmergency24h: Boolean,
        val rates: String,
        val address: String,
        val postalCodes: String
    )

    /**
     * Editable personal fields of a user account.
     */
    data class UserEditPayload(
        val fullName: String,
        val phone: String,
        val jobPosition: String,
        val address: String
    )
}
