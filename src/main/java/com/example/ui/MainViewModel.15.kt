/*
 * Keeps the home-services screen state: the current role and account, repository data turned into
 * StateFlows, and flags that show or hide dialogs. Repository flows are shared through stateIn
 * with a five-second WhileSubscribed window, so the upstream stops soon after the last collector
 * leaves, and each value stays at its initial default until something collects it.
 * selectProfessionalById reads snapshots of those flows to fill the selected professional. The
 * notification flows re-query whenever the role changes.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppNotificationEntity
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.UserLocation
import com.example.data.model.UserRole
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Passes the Application to AndroidViewModel so viewModelScope and the application context outlive
 * configuration changes.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository

    // Role-based View Control
    private val _currentRole = MutableStateFlow(UserRole.CLIENT)

    // Authenticated User Accounts State
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // GPS Geolocalización y Master-Detail
    val userLocation: StateFlow<UserLocation> = repository.userLocationFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), UserLocation()
    )

    val allProfessionals: StateFlow<List<ProfessionalEntity>> = repository.allProfessionals.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    /**
     * Holds the professional picked for the detail view; it is null until selectProfessionalById
     * runs.
     */
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)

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
                tagline = matchingAccount.businessName.takeIf { it.isNotBlank() } ?: "${matchingAccount.name} Servicios",
                category = matchingAccount.category.takeIf { it.isNotBlank() } ?: fallbackCategory ?: "plumbing",
                tier = matchingAccount.trialTier.takeIf { it.isNotBlank() } ?: "BASIC",
                rating = 5.0,
                reviewCount = allReviews.value.count { review -> aliases.contains(review.proId) },
                distancePoints = 2.0,
                basePrice = matchingAccount.hourlyRate.takeIf { it > 0.0 } ?: 35.0,
                completedJobs = 1,
                phoneNumber = matchingAccount.phone,
                isNationalEmergencyCertified = matchingAccount.emergency24h,
                longBio = matchingAccount.bio.takeIf { it.isNotBlank() } ?: "Profesional verificado en CASAFIX.",
                serviceZoneDescription = matchingAccount.neighborhood.takeIf { it.isNotBlank() } ?: "Zona local",
                postalCode = matchingAccount.postalCode,
                availabilityStatus = "AVAILABLE"
            )
        } else {
            // Used when neither list matches. A blank proId becomes "pro_1", and a fallbackName of
            // "  " is blank, so name becomes "Profesional Verificado".
            ProfessionalEntity(
                id = proId.ifBlank { "pro_1" },
                name = fallbackName?.ifBlank { "Profesional Verificado" } ?: "Profesional Verificado",
                tagline = "${fallbackName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado"} • Servicios del Hogar",
                category = fallbackCategory?.takeIf { it.isNotBlank() } ?: "plumbing",
                tier = "BASIC",
                rating = 4.9,
                reviewCount = allReviews.value.count { review -> aliases.contains(review.proId) },
                distancePoints = 2.0,
                basePrice = 35.0,
                completedJobs = 12,
                phoneNumber = "",
                isNationalEmergencyCertified = true,
                longBio = "Profesional verificado en CASAFIX con garantía de servicio y 0% comisiones.",
                serviceZoneDescription = "Tu zona de servicio",
                postalCode = userLocation.value.postalCode,
                availabilityStatus = "AVAILABLE"
            )
        }
    }

    // Centro de Notificaciones del Sistema
    val activeNotifications: StateFlow<List<AppNotificationEntity>> = _currentRole.flatMapLatest { role ->
        val accountRole = _currentAccount.value?.role
        // ADMIN is checked before PRO. An account with role "PRO" viewing EXECUTIVE_DASHBOARD gets
        // "ADMIN".
        val targetRole = when {
            accountRole == "ADMIN" || role == UserRole.EXECUTIVE_DASHBOARD -> "ADMIN"
            accountRole == "PRO" || role == UserRole.B2B_PRO -> "PRO"
            else -> "CLIENT"
        }
        // flatMapLatest cancels the previous role's query when a new role arrives. _currentAccount
        // is only read when the role emits, so changing just the account does not re-query.
        repository.getNotificationsByTargetRole(targetRole)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    /**
     * Uses the same role resolution as activeNotifications, so the badge count and the list always
     * target the same role.
     */
    val unreadNotificationCount: StateFlow<Int> = _currentRole.flatMapLatest { role ->
        val accountRole = _currentAccount.value?.role
        val targetRole = when {
            accountRole == "ADMIN" || role == UserRole.EXECUTIVE_DASHBOARD -> "ADMIN"
            accountRole == "PRO" || role == UserRole.B2B_PRO -> "PRO"
            else -> "CLIENT"
        }
        repository.getUnreadNotificationCountByRole(targetRole)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 0
    )

    private val _showNotificationCenterDialog = MutableStateFlow(false)
    /**
     * Read-only view; only the open and close methods below change the flag.
     */
    val showNotificationCenterDialog: StateFlow<Boolean> = _showNotificationCenterDialog.asStateFlow()

    fun openNotificationCenter() {
        _showNotificationCenterDialog.value = true
    }

    fun closeNotificationCenter() {
        _showNotificationCenterDialog.value = false
    }

    /**
     * The child launch starts only after markNotificationAsRead returns, so onNotificationRead
     * sees the notification already marked. It runs as a child of the outer coroutine, so
     * cancelling viewModelScope cancels both.
     */
    fun markNotificationAsRead(id: String) {
        viewModelScope.launch {
            repository.markNotificationAsRead(id)
            launch {
                repository.onNotificationRead(id)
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
                repository.onAllNotificationsRead()
            }
        }
    }

    // Portafolio de trabajos Antes/Después
    val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>> = repository.allProjectsFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    private val _showAddBeforeAfterProjectDialog = MutableStateFlow(false)
    /**
     * Read-only view of the add-project dialog flag, toggled by the two methods below.
     */
    val showAddBeforeAfterProjectDialog: StateFlow<Boolean> = _showAddBeforeAfterProjectDialog.asStateFlow()

    fun openAddBeforeAfterProjectDialog() {
        _showAddBeforeAfterProjectDialog.value = true
    }

    fun closeAddBeforeAfterProjectDialog() {
        _showAddBeforeAfterProjectDialog.value = false
    }

    /**
     * Private and used only by selectProfessionalById to count reviews. It is an empty list until
     * the upstream is collected.
     */
    private val allReviews: StateFlow<List<ReviewEntity>> = repository.allReviewsFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    /**
     * selectProfessionalById searches this list for "PRO" accounts when no professional entity
     * matches.
     */
    private val allAccounts: StateFlow<List<UserAccountEntity>>
}
