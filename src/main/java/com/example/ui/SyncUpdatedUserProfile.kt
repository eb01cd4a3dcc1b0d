/*
 * Hands an updated user account to the cloud sync repository held by the view model.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

// Sube el perfil actualizado a la nube; el resultado de la sincronización se ignora.
internal suspend fun syncUpdatedUserProfile(model: MainViewModel, updated: UserAccountEntity) {
    model.cloudSyncRepository.syncUserProfile(updated)
}
