/*
 * Builds a new service request from the form fields and location state held here, and stores it.
 * submitNewRequest runs as one coroutine on viewModelScope. It settles a postal code and
 * coordinates, uploads the selected media, and creates the request through the repository. It then
 * either queues the request for offline sync or starts a follow-up, and finally resets the sheet
 * and tab flows. The form fields and flows must be filled before the call, because it reads their
 * values only once it runs.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.model.UrgencyLevel
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.ExternalServiceConnectors
import com.example.data.repository.SoluhogarRepository
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    /**
     * One repository per view model, built on the shared database DAO, so every request this class
     * creates goes through it.
     */
    private val repository = SoluhogarRepository(database.dao(), application)

    // Account session
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)

    // B2C tab selection
    private val _b2cTab = MutableStateFlow(0)

    // User Geolocation state
    private val _userLocation = MutableStateFlow(LocationHelper.getStartingLocation())

    private val _showCreateRequestSheet = MutableStateFlow(false)
    /**
     * Local image URIs chosen for the request being written; the list is emptied after each
     * successful submit.
     */
    private val _requestMediaUris = MutableStateFlow<List<String>>(emptyList())

    /**
     * The private setters mean only this class can change the form text, and submit reads it as it
     * stands.
     */
    var requestTitle: String = ""
        private set
    var requestDescription: String = ""
        private set

    var requestAddress: String = ""
        private set

    var requestClientName: String = ""
        private set

    fun submitNewRequest(onSuccess: () -> Unit) {
        viewModelScope.launch {
            val loc = _userLocation.value
            // A budget that does not parse, such as blank text or "abc", becomes 75.0.
            val budgetDouble = requestBudget.toDoubleOrNull() ?: 75.0

            // 1. Resolve effective ZIP Code for coordinate resolution
            val providedCp = LocationHelper.normalizePostalCode(requestPostalCode)
            // Postal code priority: the typed one, then one found in the address text, then the
            // location's, then the account's. Each is normalized, and the first non-blank one
            // wins.
            val effectivePostalCode = if (providedCp.isNotBlank()) {
                providedCp
            } else {
                // Extract from address string
                val extracted = LocationHelper.extractPostalCodeFromText(requestAddress)
                if (extracted.isNotBlank()) {
                    extracted
                } else {
                    // Fallback to user's geolocation or account ZIP code
                    LocationHelper.normalizePostalCode(loc.postalCode)
                        .takeIf { it.isNotBlank() }
                        ?: LocationHelper.normalizePostalCode(_currentAccount.value?.postalCode ?: "")
                }
            }

            // 2. Resolve coordinates from the effective postal code when it differs from the current location's
            val overrideCoords = if (effectivePostalCode.isNotBlank() && effectivePostalCode != loc.postalCode) {
                // Coordinates are only looked up when the chosen code is non-blank and differs
                // from the current location's code. A lookup that returns null falls back to the
                // location below.
                LocationHelper.resolveCoordinatesFromPostalCode(effectivePostalCode)
            } else null

            // Use the postal code's coordinates if resolved, else the current location
            val baseLat = overrideCoords?.latitude ?: loc.latitude
            val baseLng = overrideCoords?.longitude ?: loc.longitude

            // Apply a small random offset, rounded to four decimals
            val latOffset = Random.nextDouble(-0.008, 0.008)
            // Each axis gets its own uniform offset in [-0.008, 0.008), so stored coordinates
            // differ from the source point.
            val lngOffset = Random.nextDouble(-0.008, 0.008)
            // Example: 40.41680 + 0.00321 = 40.42001, times 10000 is 404200.1, which rounds to
            // 404200, giving 40.42.
            val offsetLat = Math.round((baseLat + latOffset) * 10000.0) / 10000.0
            val offsetLng = Math.round((baseLng + lngOffset) * 10000.0) / 10000.0

            // Upload all locally selected images if an upload service is configured
            val uploadedMediaUrls = _requestMediaUris.value.map { uri ->
                ExternalServiceConnectors.uploadImageUriIfConfigured(getApplication<Application>(), uri, "service_requests")
            }
            // Uploaded URLs are stored as one "|"-separated string in the request's mediaUrls
            // field.
            val mediaStringJoined = uploadedMediaUrls.joinToString("|")

            val activeAccount = _currentAccount.value
            // The "Cliente SoluHogar" name is swapped for the signed-in account's name when that
            // name is non-blank.
            val resolvedClient = if (requestClientName == "Cliente SoluHogar") {
                activeAccount?.name?.takeIf { it.isNotBlank() } ?: requestClientName
            } else {
                requestClientName
            }

            // A blank address becomes the resolved zone name, or the location's neighborhood when
            // no coordinates were resolved.
            val assignedAddress = requestAddress.ifBlank { overrideCoords?.zoneName ?: loc.neighborhoodName }

            val createdReq = repository.createServiceRequest(
                clientName = resolvedClient,
                category = requestCategory.id,
                title = requestTitle.ifBlank { "Reparación de ${requestCategory.title}" },
                description = requestDescription,
                urgency = requestUrgency.name,
                address = assignedAddress,
                budget = budgetDouble,
                lat = offsetLat,
                lng = offsetLng,
                mediaUrls = mediaStringJoined,
                postalCode = effectivePostalCode
            )

            // When offline, only the new request's id is queued, as JSON, for a later sync.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    actionType = OfflineActionType.CREATE_REQUEST,
                    title = createdReq.title,
                    description = "${createdReq.category} • ${createdReq.address}",
                    payloadJson = """{"id":"${createdReq.id}"}"""
                )
            } else {
                // A child coroutine, so the notification, reset and onSuccess run without waiting
                // for the follow-up to finish.
                launch {
                    createdRequestFollowUp(createdReq)
                }
            }

            // Show a local notification for urgent 24h requests
            if (requestUrgency == UrgencyLevel.URGENT_24H) {
                SystemNotificationHelper.showLocalNotification(
                    context = getApplication<Application>(),
                    title = "🚨 Aviso Urgente 24h / SOS Enviado",
                    message = "Tu solicitud '${createdReq.title}' ya está visible para los técnicos de guardia."
                )
            }

            // Clear selected media
            _requestMediaUris.value = emptyList()

            // Close sheet & navigate
            _showCreateRequestSheet.value = false
            // Returning to tab 0 together with closing the sheet brings the user back to the first
            // tab.
            _b2cTab.value = 0
            // Runs only if every step above completed without throwing.
            onSuccess()
        }
    }

}
