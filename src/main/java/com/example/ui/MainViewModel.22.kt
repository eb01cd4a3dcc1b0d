/*
 * Holds the signed-in account and the user's location as state flows, and turns an SOS form into a
 * 24-hour service request. dispatchEmergencySos reads both flows once, when its coroutine starts.
 * It resolves a postal code and coordinates and creates the request through the repository. If the
 * app is offline, the request is queued; otherwise it is dispatched. It then ranks
 * emergency-capable professionals by category and distance, notifies up to three of them and the
 * client, and reports back through a callback. Both flows should be filled in before an SOS is
 * sent, or the defaults are used.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.background.NotificationDispatcher
import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.local.UserAccountEntity
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.ServiceCategory
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    // Repositories
    private val db = LocalDatabase.getInstance(application)
    /**
     * The repository is built once per view model, over the process-wide database instance and a
     * payment gateway from its factory.
     */
    val repository = SoluhogarRepository(db, PaymentGateway.pagoParFactory())

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Exposed as the mutable flow itself, so callers outside the view model can set the account
     * directly.
     */
    val currentAccount: MutableStateFlow<UserAccountEntity?> = _currentAccount

    private val _userLocation = MutableStateFlow(UserLocation())
    val userLocation: StateFlow<UserLocation> = _userLocation.asStateFlow()

    /**
     * Runs in viewModelScope, so the work is cancelled if the view model is cleared. onSuccess
     * gets the number of professionals alerted and the first one's name, or null if none was
     * alerted.
     */
    fun dispatchEmergencySos(
        emergencyType: String,
        category: ServiceCategory,
        address: String,
        postalCode: String,
        notes: String,
        onSuccess: (Int, String?) -> Unit
    ) {
        viewModelScope.launch {
            val location = _userLocation.value
            val normalizedInputCp = LocationHelper.normalizePostalCode(postalCode)
            // Fallback order for the postal code: the typed code, then one found in the address
            // text, then the device location's code, then the account's code. For example, a blank
            // input with "Calle 5, 28013" in the address gives the code from the text, if the
            // helper finds one there.
            val effectiveCp = normalizedInputCp
                .ifBlank { LocationHelper.extractPostalCodeFromText(address) }
                .ifBlank { LocationHelper.normalizePostalCode(location.postalCode) }
                .ifBlank { LocationHelper.normalizePostalCode(_currentAccount.value?.postalCode ?: "") }
            // Geocodes only when the chosen code differs from the device location's code.
            // Otherwise, or if the lookup returns null, the device coordinates are used as they
            // are.
            val geocodedForCp = effectiveCp.takeIf { it.isNotBlank() && it != location.postalCode }
                ?.let { LocationHelper.resolveCoordinatesFromPostalCode(it) }
            val targetLat = geocodedForCp?.latitude ?: location.latitude
            val targetLon = geocodedForCp?.longitude ?: location.longitude
            val safeAddress = address.trim().ifBlank {
                geocodedForCp?.zoneName ?: location.neighborhoodName
            }
            val accountSnapshot = _currentAccount.value
            // A blank or missing account name falls back to a fixed client label.
            val clientName = accountSnapshot?.name?.takeIf { it.isNotBlank() } ?: "Cliente SOS SOLUHOGAR"

            val description = buildString {
                append("ASISTENCIA SOS 24H: $emergencyType")
                if (notes.isNotBlank()) append(" — Detalle: ${notes.trim()}")
            }

            // Every SOS uses a fixed urgency, a fixed budget of 95.0 and no photo.
            val createdReq = repository.createServiceRequest(
                clientName = clientName,
                category = category.id,
                title = "SOS 24H: $emergencyType",
                description = description,
                urgency = "URGENT_24H",
                address = safeAddress,
                budget = 95.0,
                lat = targetLat,
                lon = targetLon,
                photoBase64 = "",
                postalCode = effectiveCp
            )
            // Offline, only the new request's id goes into the queued JSON payload.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.CREATE_REQUEST,
                    createdReq.title,
                    "${createdReq.category} • ${createdReq.address}",
                    """{"id":"${createdReq.id}"}"""
                )
            } else {
                // A child coroutine, so the ranking and notifications below do not wait for
                // dispatch to finish.
                launch { dispatchCreatedRequest(createdReq) }
            }

            val backgroundAlertsEnabled = AppPreferencesManager.isBackgroundNotificationsEnabled(getApplication())
            val proSettings = repository.getProSettingsOnce()
            // Distances are rounded to one decimal place: 3.456 km becomes round(34.56) / 10 =
            // 3.5.
            val professionals = allProfessionals.value.map { pro ->
                pro.copy(
                    distanceKm = LocationHelper.calculateDistanceKm(targetLat, targetLon, pro.latitude, pro.longitude)
                        .let { Math.round(it * 10.0) / 10.0 }
                )
            }
            // Keeps professionals who take 24-hour emergencies and are not OFFLINE. Ranking puts
            // the requested category first, then shorter distance, then the natural order of
            // availability.
            val ranked = professionals.filter { pro ->
                // The own pro profile only takes alerts while its local settings allow it
                val isOwnProfile = pro.id == "pro_1" ||
                    (accountSnapshot?.role == "PRO" && pro.id == accountSnapshot?.id)
                // For the own profile, the stored settings also need to be non-OFFLINE and
                // unlocked, with background alerts on. Without stored settings, the profile is
                // treated as visible.
                val operationalVisible = if (isOwnProfile && proSettings != null) {
                    proSettings.availability != ProAvailabilityStatus.OFFLINE &&
                        !proSettings.isSubscriptionLocked() &&
                        backgroundAlertsEnabled
                } else {
                    true
                }
                pro.emergency24h && pro.availability != ProAvailabilityStatus.OFFLINE && operationalVisible
            }.sortedWith(
                compareBy<ProfessionalEntity> { pro -> if (pro.category == category.id) 0 else 1 }
                    .thenBy { pro -> pro.distanceKm }
                    .thenBy { pro -> pro.availability }
            )

            // 25 km is the local radius.
            val localMatches = ranked.filter { it.distanceKm <= 25.0 }
            // If at least one match is within 25 km, only the nearest local ones are used: for
            // example, 5 local matches give the top 3. If none is local, the top 3 of all ranked
            // professionals are taken, so 0 targets happens only when the ranked list is empty.
            val dispatchTargets = (localMatches.ifEmpty { ranked }).take(3)
            // The label shown in messages is "CP <code>" when a code was resolved, and the address
            // otherwise.
            val coverageLabel = effectiveCp.takeIf { it.isNotBlank() }?.let { "CP $it" } ?: safeAddress

            dispatchTargets.forEach { pro ->
                val sosAlertTitle = "🚨 ALERTA SOS 24H (${pro.distanceKm} km)"
                val sosAlertBody = "$emergencyType en $safeAddress ($coverageLabel). Cliente: $clientName. Prioridad inmediata."
                repository.sendNotification(sosAlertTitle, sosAlertBody, "PRO", "URGENT_24H", pro.id)
            }

            // With no targets, the client is told the request stays queued at priority instead.
            val clientConfirmBody = if (dispatchTargets.isNotEmpty()) {
                        "Aviso enviado a ${dispatchTargets.size} técnico(s) activos más cercanos (principal: ${dispatchTargets.first().name} a ${dispatchTargets.first().distanceKm} km)."
            } else {
                "Tu aviso SOS 24h queda prioritario para el próximo técnico disponible de guardia en $coverageLabel."
            }
            repository.sendNotification("🚨 Alerta SOS 24h activada", clientConfirmBody, "CLIENT", "URGENT_24H", accountSnapshot?.id)

            // The system notification follows the same preference that gates alerts to the own
            // profile.
            if (backgroundAlertsEnabled) {
                NotificationDispatcher.showNotification(
                    context = getApplication(),
                    title = "🚨 Asistencia SOS 24h Enviada",
                    message = if (dispatchTargets.isNotEmpty()) {
                        "Notificado ${dispatchTargets.first().name} (${dispatchTargets.first().distanceKm} km) en $coverageLabel."
                    } else {
                        "Solicitud SOS publicada en prioridad máxima en $coverageLabel."
                    },
                    role = "URGENT_24H"
                )
            }

            // The callback runs inside the coroutine, after all notifications have been sent.
            onSuccess(dispatchTargets.size, dispatchTargets.firstOrNull()?.name)
        }
    }

}
