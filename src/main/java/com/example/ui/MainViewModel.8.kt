// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ForumPostEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.local.UserNotificationEntity
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built once per ViewModel from the shared database instance, with each DAO passed by name, so
     * every method below uses the same repository.
     */
    private val repository: SoluhogarRepository = SoluhogarDatabase.getDatabase(application).let { database ->
        SoluhogarRepository(
            propertyDao = database.propertyDao(),
            ticketDao = database.ticketDao(),
            invoiceDao = database.invoiceDao(),
            auditDao = database.auditDao(),
            userAccountDao = database.userAccountDao(),
            userPreferencesDao = database.userPreferencesDao(),
            ticketRatingDao = database.ticketRatingDao(),
            legalDocumentDao = database.legalDocumentDao(),
            privacyDao = database.privacyDao(),
            platformPaymentDao = database.platformPaymentDao(),
            forumPostDao = database.forumPostDao()
        )
    }

    /**
     * Marked volatile so that a write on one thread is seen by reads on other threads.
     */
    @Volatile
    private var hasExplicitSessionAction: Boolean = false

    /**
     * The shown UI role starts as ADMIN and is separate from the account: permission checks read
     * the account's role string, never this flow.
     */
    private val _currentRole = MutableStateFlow(UserRole.ADMIN)
    val currentRole: StateFlow<UserRole> = _currentRole

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    val currentAccount: StateFlow<UserAccountEntity?> = _currentAccount

    /**
     * Returns true only when the account's role string equals the ADMIN display name, so a null
     * account gives false. The default argument reads the flow when the call is made, and callers
     * that pass their own snapshot check the same account they later use.
     */
    fun isDirectorAdminSession(account: UserAccountEntity? = _currentAccount.value): Boolean {
        return account?.role == UserRole.ADMIN.displayName
    }

    private val _showCybersecurityDialog = MutableStateFlow(false)
    val showCybersecurityDialog: StateFlow<Boolean> = _showCybersecurityDialog

    /**
     * Stays null until the admin dialog loads it, and is reset to null after a successful clear.
     */
    private val _platformBankAccount = MutableStateFlow<com.example.util.PlatformBankAccount?>(null)
    val platformBankAccount: StateFlow<com.example.util.PlatformBankAccount?> = _platformBankAccount

    private val _showAdminBankAccountDialog = MutableStateFlow(false)
    val showAdminBankAccountDialog: StateFlow<Boolean> = _showAdminBankAccountDialog
    private val _showEmergencySosDialog = MutableStateFlow(false)
    val showEmergencySosDialog: StateFlow<Boolean> = _showEmergencySosDialog
    private val _showOfflineSyncDialog = MutableStateFlow(false)
    val showOfflineSyncDialog: StateFlow<Boolean> = _showOfflineSyncDialog
    private val _showFeedbackForumDialog = MutableStateFlow(false)
    val showFeedbackForumDialog: StateFlow<Boolean> = _showFeedbackForumDialog
    val allForumPosts: StateFlow<List<ForumPostEntity>> = repository.getForumPosts()
    /**
     * Counts posts not yet resolved: three posts with one resolved gives 2. WhileSubscribed(5000)
     * keeps the upstream alive for five seconds after the last collector leaves, and 0 is shown
     * before the first emission.
     */
    val openForumPostsCount: StateFlow<Int> = allForumPosts.map { list -> list.count { !it.isResolved } }.stateIn(
        scope = viewModelScope, started = SharingStarted.WhileSubscribed(5000), initialValue = 0
    )
}
