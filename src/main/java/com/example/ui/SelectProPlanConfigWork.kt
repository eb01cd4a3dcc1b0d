/*
 * Reads the stored pro settings and the professional with proId from the repository, then pushes
 * each to its sync service, skipping whichever is missing.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

/** `launch` body of [MainViewModel.selectProPlanConfig]. */
internal class SelectProPlanConfigWork(
    private val model: MainViewModel,
    private val proId: String,
    private val updatedAcc: UserAccountEntity?,
    private val acc: UserAccountEntity?
) {
    suspend fun run() {
                val proSettings = model.repository.getProSettingsOnce()
                if (proSettings != null) {
                    model.firestorePlatformSync.syncProSettings(proSettings)
                }
                val updatedPro = model.repository.getProfessionalById(proId)
                if (updatedPro != null) {
                    // updatedAcc is preferred over acc, and the profile is sent with the current
                    // app language value.
                    model.firestoreSocialSync.syncProfessionalProfile(updatedPro, updatedAcc ?: acc, model._appLanguage.value)
                }
    }
}
