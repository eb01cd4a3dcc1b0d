/*
 * Hands each cloud professionals list to the view model's repository for merging and emits nothing
 * further.
 */
package com.example.ui

import com.example.data.remote.CloudProfessionalProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ProfessionalsMerger(private val viewModel: MainViewModel) :
    FlowCollector<List<CloudProfessionalProfile>> {
    override suspend fun emit(value: List<CloudProfessionalProfile>) {
        viewModel.repository.mergeCloudProfessionals(value)
    }
}
