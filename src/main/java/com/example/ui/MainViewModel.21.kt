// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.model.UrgencyLevel
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.ExternalServiceConnectors
import com.example.data.repository.SoluhogarRepository
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    /**
     * One repository per view model, built on the shared database DAO, so every request this class
     * creates goes through it.
     */
    private val repository = SoluhogarRepository(database.dao(), application)

    // Account session
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // B2C tab selection
    private val _b2cTab = MutableStateFlow(0)

    // User Geolocation state
    private val _userLocation = MutableStateFlow(LocationHelper.getStartingLocation())

    private val _showCreateRequestSheet = MutableStateFlow(false)
    /**
     * Local image URIs chosen for the request being written; the list is emptied after each
     * successful submit.
     */
    private val _requestMediaUris = MutableStateFlow<List<String>>(emptyList())

    /**
     * The private setters mean only this class can change the form text, and submit reads it as it
     * stands.
     */
    var requestTitle: String = ""
        private set
    var requestDescription: String = ""
        private set

    var requestAddress: String = ""
        private set

    var requestClientName: String = ""
        private set

}
