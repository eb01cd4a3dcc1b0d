/*
 * Holds the screen state for the app. It opens the database, passes every DAO into one repository,
 * and exposes accounts and plan configurations as state flows. The privacy actions read the
 * current account and the consent flags, then either build a data-export JSON string or record an
 * anonymization request in the security audit log. Dialog visibility and the consent toggles are
 * plain mutable flows that the UI writes and reads directly. Storage work runs in viewModelScope,
 * so it is cancelled when the view model is cleared, and results come back through callbacks.
 */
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

    fun openDataPrivacyDialog() {
        _showDataPrivacyDialog.value = true
    }

    fun closeDataPrivacyDialog() {
        _showDataPrivacyDialog.value = false
    }

    // Export My Data (GDPR)
    fun exportUserGdprData(): String {
        // A missing account still yields a full export, with placeholder id, name, email, role and
        // status filling the profile fields.
        val user = _currentAccount.value
        val email = user?.email ?: "cliente@servicio.example"
        
        // A request matches when its client name contains the account name, ignoring case. With no
        // account this list is always empty.
        val relatedRequests = allRequests.value.filter { user != null && it.clientName.contains(user.name, ignoreCase = true) }
        // Invoices are matched by email, so with no account they are compared against the
        // placeholder address instead.
        val relatedInvoices = allInvoices.value.filter { it.clientEmail.equals(email, ignoreCase = true) }

        return """
        {
          "rgpd_export_meta": {
            "reglamento": "RGPD (UE) 2016/679 / LOPDGDD 3/2018",
            "exportDate": "${System.currentTimeMillis()}",
            "dpoContact": "dpo@servicio.example",
            "cifResponsable": "B-00000000 (EMPRESA EJEMPLO S.L.)"
          },
          "userProfile": {
            "id": "${user?.id ?: "usr_guest"}",
            "name": "${user?.name ?: "Cliente Ejemplo"}",
            "email": "$email",
            "role": "${user?.role ?: "CLIENT"}",
            "verificationStatus": "${user?.verificationStatus ?: "NONE"}"
          },
          "activeConsents": {
            "gpsLiveTracking": ${consentGpsRadar.value},
            "contactWithPros": ${consentContactSharing.value},
            "directMarketing": ${consentDirectMarketing.value}
          },
          "serviceRequestsCount": ${relatedRequests.size},
          "invoicesCount": ${relatedInvoices.size},
          "dataSecurity": {
            "storage": "Local Encrypted SQLite / AES-256 Room",
            "transmission": "TLS 1.3 End-to-End Encryption"
          }
        }
        """.trimIndent()
    }

    // Anonymize Account (Art. 17 GDPR - Right to be Forgotten)
    fun requestAccountAnonymization(onResult: (Boolean, String) -> Unit) {
        // The callback always receives true. Only a present account adds an audit entry before it
        // runs.
        viewModelScope.launch {
            val user = _currentAccount.value
            if (user != null) {
                // Perform security audit log
                repository.logSecurityEvent(
                    category = "GDPR_ANONYMIZATION_REQUEST",
                    userEmail = user.email,
                    remoteIp = "192.168.1.100",
                    details = "Solicitud de derecho al olvido (Art. 17 RGPD) registrada para el usuario ${user.id}."
                )
                onResult(true, "Solicitud de anonimización registrada conforme al Art. 17 RGPD. Tus datos personales serán disociados en un plazo máximo de 72 horas hábiles.")
            } else {
                onResult(true, "Solicitud de ejercicio de derechos ARCO registrada con éxito.")
            }
        }
    }

    // --- Repeticiones de Servicios ---
    fun repeatServiceRequest(request: ServiceRequestEntity, onCompleted: (ServiceRequestEntity) -> Unit) {
        viewModelScope.launch {
            val newReq = repository.repeatServiceRequest(request)
            // The follow-up runs as a child coroutine, so onCompleted fires as soon as the copy
            // exists, without waiting for it. The follow-up is still cancelled along with
            // viewModelScope.
            launch {
                repeatServiceRequestFollowUp(newReq)
            }
            onCompleted(newReq)
        }
    }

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

    fun getPlanConfig(tier: SubscriptionTier): PlanConfigEntity {
        val configList = planConfigs.value
        // The lookup falls back from the exact tier to BASIC, then PREMIUM, then a built-in
        // default. For example, with an empty list (nothing collected yet), any tier gets a new
        // entity carrying that tier's name, title and commission text, 10.0, 0.0 and every flag
        // set to true.
        return configList.find { it.tierId == tier.name } ?: configList.find { it.tierId == "BASIC" } ?: configList.find { it.tierId == "PREMIUM" } ?: PlanConfigEntity(
            tier.name,
            tier.title,
            10.0,
            0.0,
            tier.commissionDescription,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
        )
    }

}
