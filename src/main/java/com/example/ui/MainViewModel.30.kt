// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every public method reports through its callback instead of a return value, because all work
 * happens asynchronously.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val repository: SoluhogarRepository

    /**
     * The current account is read only to get the email for the audit log, falling back to a fixed
     * email when null.
     */
    val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

}
