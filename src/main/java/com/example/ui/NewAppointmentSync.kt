/*
 * Pushes one appointment entity to the social sync service's appointment sync.
 */
package com.example.ui

import com.example.data.local.AppointmentEntity

internal suspend fun MainViewModel.syncNewAppointment(apt: AppointmentEntity) {
    firestoreSocialSync.syncAppointment(apt)
}
