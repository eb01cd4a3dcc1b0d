/*
 * Looks up the professional profile for a newly created pro account and syncs it together with
 * that account and the current app language.
 */
package com.example.ui

import com.example.data.local.UserAccountEntity

class AdminCreateAccountSync(
    private val model: MainViewModel,
    private val createdProAcc: UserAccountEntity
) {
    suspend operator fun invoke() {
        val newProf = model.repository.getProfessionalById(createdProAcc.id)
        // The sync is skipped when no profile exists yet for the account id.
        if (newProf != null) {
            model.firestoreSocialSync.syncProfessionalProfile(newProf, createdProAcc, model._appLanguage.value)
        }
    }
}
