// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserAccountEntity
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.repository.SoluhogarRepository
import com.example.data.verification.ClientAutoVerificationEngine
import com.example.ui.auth.SocialAuthProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each view model instance builds its own repository from the application context.
     */
    private val repository = SoluhogarRepository(application)

    /**
     * The role starts as CLIENT, and this value is what verifyCurrentClientData passes when it
     * persists the session.
     */
    private val _currentRole = MutableStateFlow(UserRole.CLIENT)
    /**
     * Null means no account is signed in, and verifyCurrentClientData refuses to run in that
     * state.
     */
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Holds the prefill data for social registration, and clearSocialPrefill resets it to null.
     */
    private val _socialPrefill = MutableStateFlow<SocialRegistrationPrefill?>(null)
    private val _showProGamificationDialog = MutableStateFlow(false)
    /**
     * Exposed read-only, so only openProGamificationDialog and closeProGamificationDialog change
     * the dialog's visibility.
     */
    val showProGamificationDialog: StateFlow<Boolean> = _showProGamificationDialog

}
