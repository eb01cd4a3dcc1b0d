// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.ProAvailabilityStatus
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application is at hand and coroutines in viewModelScope are
 * cancelled when the ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the application context, not an Activity, so keeping it for the ViewModel's lifetime
     * does not hold on to a screen.
     */
    private val context = application.applicationContext

    private val db = AppDatabase.getDatabase(context)
    /**
     * The repository is built on the same database instance opened just above.
     */
    private val repository = SoluhogarRepository(context, db)

    // State: Current authenticated user account
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Null means no professional is selected.
     */
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    /**
     * Read-only view, so only this ViewModel can change the selection.
     */
    val selectedPro: StateFlow<ProfessionalEntity?> = _selectedPro.asStateFlow()
    /**
     * Starts false, so the edit dialog stays hidden until set.
     */
    private val _showEditProProfileDialog = MutableStateFlow(false)
    val showEditProProfileDialog: StateFlow<Boolean> = _showEditProProfileDialog.asStateFlow()

    // Central StateFlows from Repository
    private val allAccounts: StateFlow<List<UserAccountEntity>> = repository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until the repository emits, collectors see an empty list; upstream collection stops five
     * seconds after the last subscriber leaves.
     */
    private val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>> = repository.allBeforeAfterProjects
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val allReviews: StateFlow<List<ReviewEntity>> = repository.allReviewsGlobal
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

}
