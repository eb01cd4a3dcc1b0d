package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.FirestorePlatformSync
import com.example.data.remote.FirestoreSocialSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Uses the application-scoped ViewModel's viewModelScope to own every sync coroutine, so all
 * collectors are cancelled when the ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the collectors from the latest startCloudRealtimeSync call. The whole list is replaced
     * on each restart, so the old jobs must be cancelled before reassignment or they would keep
     * writing into the state holders.
     */
    private var cloudSyncJobs = emptyList<Job>()
    /**
     * User id that the current jobs were started for. Together with the jobs' active flags, it
     * decides whether a new call does nothing. It is set before the jobs launch and is not cleared
     * when they end.
     */
    private var activeCloudSyncUid: String? = null
    private val cloudSyncRepository = CloudSyncRepository.getInstance()
    private val firestoreSocialSync = FirestoreSocialSync.getInstance()
    private val firestorePlatformSync = FirestorePlatformSync.getInstance()

    // Starts the realtime cloud sync for a user: restarts the sync jobs when the user changes
    // and launches one collector per data stream.
    private fun startCloudRealtimeSync(uid: String) {
        // A blank uid, such as "" or "  ", starts nothing and leaves any running jobs untouched.
        if (uid.isBlank()) return
        // Returns early for the same user while at least one collector is still running. If every
        // collector has ended, for example because each hit its catch, the same uid launches a
        // fresh set.
        if (activeCloudSyncUid == uid && cloudSyncJobs.any { it.isActive }) return
        // Cancels every old collector first, so a previous user's streams cannot overwrite the new
        // user's state after a switch.
        cloudSyncJobs.forEach { it.cancel() }
        activeCloudSyncUid = uid
        // Gives each stream its own coroutine, so one flow failing or completing does not stop the
        // others. Each collector writes to its own state holder, so launch order does not decide
        // which value wins.
        cloudSyncJobs = listOf(
            viewModelScope.launch {
                // catch only sees upstream errors. After logging, the flow completes and this job
                // ends, and the last emitted value stays in state until the next restart.
                cloudSyncRepository.observeUserNotifications(uid).catch { error ->
                    addLog("Firestore notifications sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { notifications ->
                    _userNotifications.value = notifications
                    // Refreshes the integration status on every emission of this stream. The
                    // social-sync streams further down never call it.
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                cloudSyncRepository.observeUserInvoices(uid).catch { error ->
                    addLog("Firestore invoices sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { invoices ->
                    _userInvoices.value = invoices
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                cloudSyncRepository.observeUserRequests(uid).catch { error ->
                    addLog("Firestore requests sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { requests ->
                    _userRequests.value = requests
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                // Takes no uid, so this stream and the forum one read the same data for any
                // signed-in user, yet they are still restarted on every user switch.
                cloudSyncRepository.observeMarketplaceRequests().catch { error ->
                    addLog("Firestore marketplace sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { requests ->
                    _marketplaceRequests.value = requests
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                cloudSyncRepository.observePublicForumPosts().catch { error ->
                    addLog("Firestore forum sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { posts ->
                    _forumPosts.value = posts
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                // Handles quotes where this user is the client. Each emission is written to state
                // and then passed to saveProResponses, so persistence runs as often as the stream
                // emits.
                cloudSyncRepository.observeQuotesForClient(uid).catch { error ->
                    addLog("Firestore client quotes sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { quotes ->
                    _proResponses.value = quotes
                    saveProResponses(quotes)
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                // Mirrors the client quotes stream for quotes this user submitted as a pro, stored
                // in separate state and saved with saveProSubmittedQuotes.
                cloudSyncRepository.observeQuotesForPro(uid).catch { error ->
                    addLog("Firestore pro quotes sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { quotes ->
                    _proSubmittedQuotes.value = quotes
                    saveProSubmittedQuotes(quotes)
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                // Like the other social-sync streams, this one only updates its state holder and
                // does not refresh the integration status.
                firestoreSocialSync.observePublicProfessionals().catch { error ->
                    addLog("Firestore public professionals sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { professionals ->
                    _firestorePublicProfessionals.value = professionals
                }
            },
            viewModelScope.launch {
                firestoreSocialSync.observePublicReviews().catch { error ->
                    addLog("Firestore public reviews sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { reviews ->
                    _firestorePublicReviews.value = reviews
                }
            },
            viewModelScope.launch {
                firestoreSocialSync.observeDirectChats(uid).catch { error ->
                    addLog("Firestore direct chats sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { chats ->
                    _firestoreDirectChats.value = chats
                }
            },
            viewModelScope.launch {
                firestoreSocialSync.observeBeforeAfterProjects().catch { error ->
                    addLog("Firestore before/after sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { projects ->
                    _firestoreBeforeAfterProjects.value = projects
                }
            },
            viewModelScope.launch {
                firestoreSocialSync.observeAppointments(uid).catch { error ->
                    addLog("Firestore appointments sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { appointments ->
                    _firestoreAppointments.value = appointments
                }
            },
            viewModelScope.launch {
                firestorePlatformSync.observeFavorites(uid).catch { error ->
                    addLog("Firestore favorites sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { favorites ->
                    _firestoreFavoriteProfessionals.value = favorites
                    // Derives the count from the same emission: a list of 3 favorites sets 3, and
                    // an empty list sets 0.
                    _proFavoritesCount.value = favorites.size
                }
            },
            viewModelScope.launch {
                firestorePlatformSync.observeProSettings(uid).catch { error ->
                    addLog("Firestore Pro settings sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { settings ->
                    _firestoreProSettings.value = settings
                    // A null settings value sets _firestoreProSettings to null but leaves the
                    // auto-response options as they were.
                    settings?.let {
                        // Drops blank options. If none remain, for example from [" ", ""] or an
                        // empty list, the three default replies below are used, so options are
                        // never empty after a non-null emission.
                        _proAutoResponseOptions.value = it.autoResponseOptions
                            .filter { option -> option.isNotBlank() }
                            .ifEmpty {
                                listOf(
                                    "Merci, je prends connaissance du besoin et je reviens vers vous avec un premier retour.",
                                    "Votre projet m'intéresse. Pouvez-vous préciser quelques informations utiles ?",
                                    "Je peux intervenir sur ce type de besoin. Je vous envoie un devis rapidement."
                                )
                            }
                    }
                }
            },
            viewModelScope.launch {
                firestorePlatformSync.observePublicPlanConfigs().catch { error ->
                    addLog("Firestore public plans sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { plans ->
                    _firestorePublicPlanConfigs.value = plans
                    // Passes every plan config to configureInAppProducts on each emission, so
                    // unchanged plans are configured again whenever the list changes.
                    plans.forEach { configureInAppProducts(it) }
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                // Admin backups and security logs take no uid, so these collectors start for every
                // user that passes the checks above.
                firestorePlatformSync.observeAdminBackups().catch { error ->
                    addLog("Firestore backups sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { backups ->
                    _adminBackupHistory.value = backups
                    // Treats the first element as the latest backup, which depends on the order
                    // the stream emits. An empty list sets it to null.
                    _adminLatestBackup.value = backups.firstOrNull()
                    refreshIntegrationsStatus()
                }
            },
            viewModelScope.launch {
                firestorePlatformSync.observeUserQuoteTemplates(uid).catch { error ->
                    addLog("Firestore templates sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { templates ->
                    _firestoreQuoteTemplates.value = templates
                }
            },
            viewModelScope.launch {
                firestorePlatformSync.observeAdminSecurityLogs().catch { error ->
                    addLog("Firestore security logs sync failed: ${error.sanitizedMessageOr("Unknown error")}")
                }.collect { logs ->
                    _adminSecurityLogs.value = logs
                }
            }
        )
        // Runs once right after launching, so the status is refreshed even if no stream ever
        // emits.
        refreshIntegrationsStatus()
    }

}
