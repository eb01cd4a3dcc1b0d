/*
 * Each backup snapshot list emitted is merged into the repository; emit finishes only once that
 * merge call returns.
 */
package com.example.ui

import com.example.data.remote.CloudBackupSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelBackupsCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudBackupSnapshot>> {
    override suspend fun emit(value: List<CloudBackupSnapshot>) {
        viewModel.repository.mergeCloudBackups(value)
    }
}
