// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlanConfigEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.model.SubscriptionTier
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One database instance backs every DAO below, so all repository reads and writes share it.
     */
    private val db = DatabaseProvider.getDatabase(application, "demo-password")
    private val repository = SoluhogarRepository(
        userDao = db.userDao(),
        professionalDao = db.professionalDao(),
        serviceRequestDao = db.serviceRequestDao(),
        staffAssignmentDao = db.staffAssignmentDao(),
        screeningDao = db.screeningDao(),
        reviewDao = db.reviewDao(),
        messageDao = db.messageDao(),
        invoiceDao = db.invoiceDao(),
        disputeDao = db.disputeDao(),
        auditLogDao = db.auditLogDao(),
        badgeRequestDao = db.badgeRequestDao(),
        insuranceClaimDao = db.insuranceClaimDao(),
        taxFinancialRecordDao = db.taxFinancialRecordDao(),
        staffTrainingLogDao = db.staffTrainingLogDao(),
        planConfigDao = db.planConfigDao(),
        aiServiceEstimationDao = db.aiServiceEstimationDao(),
        paymentTransactionDao = db.paymentTransactionDao()
    )

    // Compliance State Flow
    private val _showDataPrivacyDialog = MutableStateFlow(false)
    val showDataPrivacyDialog: StateFlow<Boolean> = _showDataPrivacyDialog

    /**
     * GPS and contact sharing default to on and marketing to off. The export embeds whatever
     * values these hold at the moment it is called.
     */
    val consentGpsRadar = MutableStateFlow(true)
    val consentContactSharing = MutableStateFlow(true)
    val consentDirectMarketing = MutableStateFlow(false)

    // --- Dynamic Plans and Tiers Configuration ---
    val allAccounts = repository.allUserAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed keeps the underlying query alive for 5 seconds after the last collector
     * leaves. Until some collector starts, value stays the empty initial list.
     */
    val planConfigs = repository.allPlanConfigs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

}
