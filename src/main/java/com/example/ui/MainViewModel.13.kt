package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ReviewEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.ProAvailabilityStatus
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext

    private val db = AppDatabase.getDatabase(context)
    private val repository = SoluhogarRepository(context, db)

    // State: Current authenticated user account
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)
    val selectedPro: StateFlow<ProfessionalEntity?> = _selectedPro.asStateFlow()
    private val _showEditProProfileDialog = MutableStateFlow(false)
    val showEditProProfileDialog: StateFlow<Boolean> = _showEditProProfileDialog.asStateFlow()

    // Central StateFlows from Repository
    private val allAccounts: StateFlow<List<UserAccountEntity>> = repository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val beforeAfterProjects: StateFlow<List<BeforeAfterProjectEntity>> = repository.allBeforeAfterProjects
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val allReviews: StateFlow<List<ReviewEntity>> = repository.allReviewsGlobal
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Unblocks a pro account and renews its subscription for the given number of months.
     */
    fun unblockAndRenewProSubscription(accountId: String?, months: Int, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            unblockAndRenewProSubscriptionAction(accountId, this@MainViewModel, months, onResult)
        }
    }

    /**
     * Updates the availability status of the current pro (falls back to "pro_1").
     */
    fun setProAvailabilityStatus(status: com.example.data.model.ProAvailabilityStatus) {
        viewModelScope.launch {
            val account = _currentAccount.value
            val proId = if (account != null && (account.role == "PRO" || account.id.startsWith("usr_pro_") || account.id.startsWith("pro_"))) {
                account.id
            } else {
                "pro_1"
            }
            // Update individual pro entity in the repository
            repository.updateCurrentProAvailability(status, proId)

            // Follow-up update for the resolved pro, run as a child coroutine
            launch {
                setProAvailabilityStatusAction(this@MainViewModel, proId, status)
            }
        }
    }

    /**
     * Helper for UI to track selected professional to view in detail screen.
     */
    fun selectProfessional(pro: ProfessionalEntity?) {
        _selectedPro.value = pro
    }

    /**
     * Normalizes all possible cross-table IDs for seeded professionals.
     */
    fun resolveProAliases(proId: String): Set<String> {
        val clean = proId.trim()
        return when (clean) {
            "pro_1", "usr_pro_carlos" -> setOf("pro_1", "usr_pro_carlos")
            "pro_marcos", "usr_pro_marcos" -> setOf("usr_pro_marcos", "pro_marcos")
            else -> if (clean.isBlank()) emptySet() else setOf(clean)
        }
    }

    /**
     * Resolves a public professional profile information including certificates, policies, portfolios and reviews.
     */
    fun resolvePublicProfessionalInfo(
        pro: ProfessionalEntity,
        accounts: List<UserAccountEntity> = allAccounts.value,
        projects: List<BeforeAfterProjectEntity> = beforeAfterProjects.value,
        reviews: List<ReviewEntity> = allReviews.value
    ): PublicProfessionalProfileInfo {
        val aliases = resolveProAliases(pro.id)
        val matchedAccount = accounts.firstOrNull { 
            it.role == "PRO" && (aliases.contains(it.id) || it.name.equals(pro.name, ignoreCase = true)) 
        }

        val publicLicense = matchedAccount?.licenseOrCertificate?.trim()?.takeIf { it.isNotBlank() } ?: when (pro.id) {
            "pro_1" -> "Instalador RITE Oficial Nº 28/49102"
            "pro_2" -> "Instaladora Eléctrica Autorizada Categoría Especialista REBT"
            "pro_3" -> "Maestro Albañil & Rehabilitación Homologado REA"
            "pro_4" -> "Cerrajero Técnico Certificado UCES Seguridad 24h"
            "pro_5" -> "Aplicador Homologado Pinturas Técnicas y Decoración"
            "pro_6" -> "Técnico Frigorista Oficial RITE & Gases Fluorados"
            "pro_7" -> "Técnico Especialista en Jardinería, Poda y Riego"
            "pro_8" -> "Operador Certificado de Mantenimiento de Piscinas"
            "usr_pro_carlos" -> "Instalador RITE Oficial Nº 28/49102"
            "pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            "usr_pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            else -> "Acreditación Profesional Verificada (${pro.serviceCategory.title})"
        }

        val publicInsuranceSummary = matchedAccount?.let {
            it.insurancePolicyRef.trim().takeIf { it1 -> it1.isNotBlank() }
                ?: it.liabilityInsuranceNumber.trim().takeIf { it1 -> it1.isNotBlank() }?.let { ref -> "Póliza RC Profesional: $ref" }
        } ?: when (pro.id) {
            "pro_1", "usr_pro_carlos" -> "AXA-RC-98472910 (Cobertura 500.000€)"
            "pro_marcos", "usr_pro_marcos" -> "ALLIANZ-RC-392817 (Cobertura 300.000€)"
            else -> "Seguro de Responsabilidad Civil Profesional Activo"
        }

        // Masks tax registration numbers before showing them publicly
        val publicTaxStatusBadge = matchedAccount?.taxRegistrationRef?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.replace(Regex("\\b[0-9A-Z]{8,9}[A-Z]?\\b"), "***")
        } ?: "Alta IAE / RETA Profesional Activo"

        val isKycVerified = matchedAccount?.let { it.kycStatus == "APPROVED" || it.verificationStatus.startsWith("VERIFIED") } ?: true

        // Correlate pro's portfolio projects and reviews
        val ownProjects = projects.filter { aliases.contains(it.proId) || (it.proId.isBlank() && it.proName.equals(pro.name, ignoreCase = true)) }.sortedByDescending { it.createdAt }
        val proReviews = reviews.filter { aliases.contains(it.proId) }.sortedByDescending { it.createdAt }

        // Fall back to a default schedule when the pro has none configured
        val scheduleText = pro.scheduleText.trim().takeIf { it.isNotBlank() } ?: when {
            pro.emergency24h -> "Urgencias 24h / 365 días • Citas Lunes a Domingo"
            else -> "Horario estándar: Lunes a Sábado (08:30 - 20:30)"
        }

        val warrantyText = pro.warrantyText.trim().takeIf { it.isNotBlank() } ?: "Garantía mínima legal de 6 meses por escrito (RD 1619/2012)"

        return PublicProfessionalProfileInfo(
            pro,
            publicLicense,
            publicInsuranceSummary,
            publicTaxStatusBadge,
            isKycVerified,
            scheduleText,
            warrantyText,
            "Presupuesto transparente • 0% comisiones añadidas al cliente",
            ownProjects,
            proReviews
        )
    }

    fun openEditProProfileDialog() {
        _showEditProProfileDialog.value = true
    }

    fun closeEditProProfileDialog() {
        _showEditProProfileDialog.value = false
    }
}
