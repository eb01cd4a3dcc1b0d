/*
 * Sends the given plan configuration record to the platform cloud sync from a suspending call.
 */
package com.example.ui

import com.example.data.local.PlanConfigEntity

internal class CustomPlanSync(
    private val viewModel: MainViewModel,
    private val entity: PlanConfigEntity
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.syncPlanConfig(entity)
    }
}
