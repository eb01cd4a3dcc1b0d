// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

    // Portafolio de trabajos Antes/Después
    val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>> = repository.allProjectsFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    private val _showAddBeforeAfterProjectDialog = MutableStateFlow(false)
    /**
     * Read-only view of the add-project dialog flag, toggled by the two methods below.
     */
    val showAddBeforeAfterProjectDialog: StateFlow<Boolean> = _showAddBeforeAfterProjectDialog.asStateFlow()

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
