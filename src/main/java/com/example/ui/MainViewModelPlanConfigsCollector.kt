/*
 * Collects plan config lists and merges each one into the repository through the view model it was
 * built with.
 */
package com.example.ui

import com.example.data.remote.CloudPlanConfig
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelPlanConfigsCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudPlanConfig>> {
    override suspend fun emit(value: List<CloudPlanConfig>) {
        viewModel.repository.mergeCloudPlanConfigs(value)
    }
}
