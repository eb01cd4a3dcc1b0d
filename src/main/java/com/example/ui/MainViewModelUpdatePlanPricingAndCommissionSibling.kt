/*
 * Forwards the sibling plan configuration unchanged to firestorePlatformSync, the same single step
 * as syncUpdatedPlan.
 */
package com.example.ui

import com.example.data.local.PlanConfigEntity

@Suppress("FunctionName")
suspend fun MainViewModel.syncPeerPlan(updatedSibling: PlanConfigEntity) {
    firestorePlatformSync.syncPlanConfig(updatedSibling)
}
