/*
 * Receives each list emitted by the before-after projects flow and hands it whole to the
 * repository's merge, keeping no state of its own.
 */
package com.example.ui

import com.example.data.remote.CloudBeforeAfterProject
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelBeforeAfterProjectsCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudBeforeAfterProject>> {
    override suspend fun emit(value: List<CloudBeforeAfterProject>) {
        viewModel.repository.mergeCloudBeforeAfterProjects(value)
    }
}
