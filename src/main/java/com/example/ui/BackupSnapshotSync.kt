/*
 * Sends the given backup snapshot to the platform cloud sync when the suspending execute call
 * runs.
 */
package com.example.ui

import com.example.data.local.BackupSnapshotEntity

internal class BackupSnapshotSync(
    private val viewModel: MainViewModel,
    private val snapshot: BackupSnapshotEntity
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.syncBackupSnapshot(snapshot)
    }
}
