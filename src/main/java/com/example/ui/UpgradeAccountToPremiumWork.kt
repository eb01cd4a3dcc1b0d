/*
 * Pushes the account's professional profile and the pro settings through the view model's sync
 * objects, skipping each when the repository returns null.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

internal class UpgradeAccountToPremiumWork(
    private val current: UserAccountEntity?,
    private val model: MainViewModel,
    private val updated: UserAccountEntity?
) {
    suspend fun run() {
        // Sync the professional profile and the pro settings to Firestore
        val targetProId = current?.id ?: "pro_1"
        val pro = model.repository.getProfessionalById(targetProId)
        if (pro != null) {
            // The updated account is preferred over the current one.
            model.firestoreSocialSync.syncProfessionalProfile(pro, updated ?: current, model._appLanguage.value)
        }
        val settings = model.repository.getProSettingsOnce()
        if (settings != null) {
            model.firestorePlatformSync.syncProSettings(settings)
        }
    }
}
