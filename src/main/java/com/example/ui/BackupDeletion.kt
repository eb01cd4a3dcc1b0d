/*
 * Deletes the backup snapshot with the given id from cloud storage.
 */
package com.example.ui

internal class BackupDeletion(
    private val viewModel: MainViewModel,
    private val id: String
) {
    suspend fun execute() {
        viewModel.firestorePlatformSync.deleteBackupSnapshot(id)
    }
}
