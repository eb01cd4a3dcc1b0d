/*
 * Deletes the plan configuration stored under the given tier id from the cloud.
 */
package com.example.ui

internal class CustomPlanDeletion(
    private val viewModel: MainViewModel,
    private val tierId: String
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.deletePlanConfig(tierId)
    }
}
