// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.QuoteEntity
import com.example.data.local.SoluHogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Opts the whole class into experimental coroutine APIs, so its members can use them without
 * annotating each one.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The database is opened from the Application that the view model receives, not from an
     * Activity, so the handle is not tied to any one screen.
     */
    private val db = SoluHogarDatabase.getDatabase(application)
    /**
     * Property initializers run in declaration order, so db must stay above this line, or its DAO
     * would be read before db is set.
     */
    private val repository = SoluhogarRepository(db.soluHogarDao())

    /**
     * Starts as null, meaning no checkout URL is waiting to be handled.
     */
    private val _pendingGatewayCheckoutUrl = MutableStateFlow<String?>(null)

    // --- Registered / Logged-In User Account (Session) ---
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // --- Before & After Project Customization Dialogs & States ---
    private val _showAddBeforeAfterProjectDialog = MutableStateFlow(false)

    // --- Escrow Deposit Dialog States ---
    private val _escrowTargetQuote = MutableStateFlow<com.example.data.local.QuoteEntity?>(null)
    /**
     * Gives a read-only view, so only this class can change the quote; collectors see null until a
     * quote is chosen for a deposit.
     */
    val escrowTargetQuote: StateFlow<QuoteEntity?> = _escrowTargetQuote.asStateFlow()

}
