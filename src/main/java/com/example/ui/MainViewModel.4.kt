// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

}
