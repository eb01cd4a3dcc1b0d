/*
 * Sends the given plan config entity to platform sync unchanged.
 */
package com.example.ui

import com.example.data.local.PlanConfigEntity

internal suspend fun MainViewModel.syncToggledPlanActive(updated: PlanConfigEntity) {
    firestorePlatformSync.syncPlanConfig(updated)
}
