// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.ReviewEntity
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.FirestorePlatformSync
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * As an AndroidViewModel it receives the Application, and every dependency below is built once,
 * when the view model is created.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is the application context, not an Activity context, so the database and sync objects
     * built from it don't hold on to a screen.
     */
    private val context = application.applicationContext

    /**
     * Every DAO handed to the repository comes from this single database instance.
     */
    private val db = AppDatabase.getDatabase(context)
    /**
     * This is used only by the online branches of add, update and delete.
     */
    private val firestorePlatformSync = FirestorePlatformSync(context)
    /**
     * Of this repository, only the review queries are used here.
     */
    private val repository = SoluhogarRepository(
        proDao = db.proDao(),
        jobDao = db.jobDao(),
        messageDao = db.messageDao(),
        walletTransactionDao = db.walletTransactionDao(),
        userAccountDao = db.userAccountDao(),
        reviewDao = db.reviewDao(),
        disputeDao = db.disputeDao(),
        zoneDao = db.zoneDao(),
        planConfigDao = db.planConfigDao(),
        cloudPortfolioDao = db.cloudPortfolioDao(),
        serviceConfigDao = db.serviceConfigDao()
    )

    // --- Plantillas de Presupuesto: predefinidas y personalizadas ---
    private val _quoteTemplates = kotlinx.coroutines.flow.MutableStateFlow<List<com.example.data.model.QuoteTemplate>>(emptyList())
    /**
     * This is a read-only view of the list. The list starts empty, and add puts new entries at the
     * front.
     */
    val quoteTemplates: kotlinx.coroutines.flow.StateFlow<List<com.example.data.model.QuoteTemplate>> = _quoteTemplates

    /**
     * Null means no template is chosen.
     */
    private val _selectedTemplateForQuote = kotlinx.coroutines.flow.MutableStateFlow<com.example.data.model.QuoteTemplate?>(null)
    val selectedTemplateForQuote: kotlinx.coroutines.flow.StateFlow<com.example.data.model.QuoteTemplate?> = _selectedTemplateForQuote

    // All reviews, exposed as a state flow
    val allReviews: StateFlow<List<ReviewEntity>> = repository.allReviews
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = emptyList()
        )

}
