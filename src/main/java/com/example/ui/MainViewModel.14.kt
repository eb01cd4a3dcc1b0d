// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ProSettingsEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.UserAccountEntity
import com.example.data.location.UserLocation
import com.example.data.model.UserRole
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    // Repository & Data state
    val repository = SoluhogarRepository(application)
    // Derived Flows
    val allProfessionals: StateFlow<List<ProfessionalEntity>> = repository.allProfessionals
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())
    // Current Role state persistence
    private val _currentRole = MutableStateFlow(UserRole.CONSUMER)
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _userLocation = MutableStateFlow(
        UserLocation(
            postalCode = "28001",
            neighborhoodName = "Madrid Centro"
        )
    )
    val proSettings: StateFlow<ProSettingsEntity?> = repository.proSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)
    // Currently selected professional inside details screen
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    // Dialog visibility state for editing the professional profile
    private val _showEditProProfileDialog = MutableStateFlow(false)

}
