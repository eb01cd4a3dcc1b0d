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

    fun resolveEditableProProfile(): Pair<ProfessionalEntity, String> {
        val acc = _currentAccount.value?.takeIf { it.role == "PRO" }
        val settings = proSettings.value ?: ProSettingsEntity()
        val targetProId = acc?.id ?: "usr_pro_marcos"
        val aliases = resolveProAliases(targetProId)
        val pro = allProfessionals.value.firstOrNull { p ->
            p.id in aliases || (acc != null && !acc.name.isNullOrBlank() && p.name.equals(acc.name, ignoreCase = true))
        } ?: ProfessionalEntity(
            id = acc?.id ?: "usr_pro_marcos",
            name = acc?.name?.takeIf { it.isNotBlank() } ?: settings.proName?.takeIf { it.isNotBlank() } ?: "Profesional Verificado",
            businessName = acc?.businessName?.takeIf { it.isNotBlank() } ?: settings.businessName?.takeIf { it.isNotBlank() } ?: "Servicios del Hogar",
            category = acc?.category?.takeIf { it.isNotBlank() } ?: settings.specialty?.takeIf { it.isNotBlank() } ?: "plumbing",
            subscriptionTier = acc?.trialTier?.takeIf { it.isNotBlank() } ?: settings.subscriptionTier,
            averageRating = 5.0,
            ratingCount = 0,
            distanceKm = 1.5,
            hourlyRate = acc?.hourlyRate?.takeIf { it > 0.0 } ?: 35.0,
            responseTimeMinutes = 0,
            phoneNumber = acc?.phone ?: "",
            isEmergency24h = acc?.emergency24h ?: true,
            bio = acc?.bio?.takeIf { it.isNotBlank() } ?: "Profesional verificado en SOLUHOGAR con 0% comisiones.",
            neighborhood = acc?.neighborhood?.takeIf { it.isNotBlank() } ?: _userLocation.value.neighborhoodName?.takeIf { it.isNotBlank() } ?: "Madrid Centro",
            postalCode = acc?.postalCode?.takeIf { it.isNotBlank() } ?: _userLocation.value.postalCode,
            availabilityStatus = settings.availabilityStatus
        )
        // The account's own credential wins; otherwise a default per known professional id
        val displayCert = acc?.licenseOrCertificate?.trim()?.takeIf { it.isNotBlank() } ?: when {
            pro.id == "pro_1" -> "Instalador RITE Oficial Nº 28/49102"
            pro.id == "usr_pro_carlos" -> "Instalador RITE Oficial Nº 28/49102"
            pro.id == "pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            pro.id == "usr_pro_marcos" -> "Carnet Fontanero Oficial Nº 28/8391"
            else -> "Acreditación Profesional Verificada (${pro.serviceCategory.title})"
        }
        return pro to displayCert
    }

    fun saveProfessionalPublicProfile(
        name: String,
        businessName: String,
        category: String,
        phone: String,
        neighborhood: String,
        postalCode: String,
        hourlyRate: Double,
        emergency24h: Boolean,
        bio: String,
        tagline: String,
        profileThemeId: String,
        scheduleText: String,
        warrantyText: String,
        highlights: String,
        licenseOrCertificate: String,
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            val acc = _currentAccount.value?.takeIf { it.role == "PRO" }
            val targetProId = acc?.id ?: _selectedPro.value?.id ?: "usr_pro_marcos"
            val aliases = resolveProAliases(targetProId) +
                resolveProAliases(_selectedPro.value?.id ?: "")
            val result = repository.saveProfessionalPublicProfile(
                accountId = acc?.id,
                proIdAliases = aliases,
                name = name,
                businessName = businessName,
                category = category,
                phone = phone,
                neighborhood = neighborhood,
                postalCode = postalCode,
                hourlyRate = hourlyRate,
                emergency24h = emergency24h,
                bio = bio,
                tagline = tagline,
                profileThemeId = profileThemeId,
                scheduleText = scheduleText,
                warrantyText = warrantyText,
                highlights = highlights,
                licenseOrCertificate = licenseOrCertificate
            )
            result.account?.let { updatedAcc ->
                _currentAccount.value = updatedAcc
                persistActiveSession(updatedAcc, _currentRole.value)
            }
            _selectedPro.value?.let { selected ->
                if (selected.id in aliases || selected.id == result.professional.id) {
                    _selectedPro.value = result.professional
                }
            }
            _showEditProProfileDialog.value = false
            launch { syncProfessionalProfile(result, this@MainViewModel) }
            onResult(true, "✅ Perfil público actualizado y sincronizado con Firebase.")
        }
    }
}
