// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.background.NotificationDispatcher
import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.local.UserAccountEntity
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.ServiceCategory
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    // Repositories
    private val db = LocalDatabase.getInstance(application)
    /**
     * The repository is built once per view model, over the process-wide database instance and a
     * payment gateway from its factory.
     */
    val repository = SoluhogarRepository(db, PaymentGateway.pagoParFactory())

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Exposed as the mutable flow itself, so callers outside the view model can set the account
     * directly.
     */
    val currentAccount: MutableStateFlow<UserAccountEntity?> = _currentAccount

    private val _userLocation = MutableStateFlow(UserLocation())
    val userLocation: StateFlow<UserLocation> = _userLocation.asStateFlow()
}
