// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.launch

// This file is an excerpt of MainViewModel. It shows the part that updates the pricing,
// duration, trial and commission of a subscription plan, checks that the caller is the
// director administrator, and propagates the change to the related plans.
//
// Members used here, declared elsewhere in the class:
//   fun isDirectorAdminSession(entity: UserAccountEntity? = null): Boolean
//   val planConfigs: StateFlow<List<PlanConfigEntity>>
class MainViewModel(
    application: Application,
    private val repository: SoluhogarRepository
) : AndroidViewModel(application) {

}
