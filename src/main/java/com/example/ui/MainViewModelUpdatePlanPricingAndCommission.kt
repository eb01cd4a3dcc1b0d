/*
 * Forwards the updated plan configuration unchanged to firestorePlatformSync and does no local
 * write.
 */
package com.example.ui

import com.example.data.local.PlanConfigEntity

@Suppress("FunctionName")
suspend fun MainViewModel.syncUpdatedPlan(updated: PlanConfigEntity) {
    firestorePlatformSync.syncPlanConfig(updated)
}
