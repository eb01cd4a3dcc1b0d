/*
 * Forwards a status change for one appointment id to cloud sync.
 */
package com.example.ui

internal suspend fun MainViewModel.syncAppointmentStatus(id: String, newStatus: String) {
    firestoreSocialSync.updateCloudAppointmentStatus(id, newStatus)
}
