/*
 * Marks one cloud notification as read by its id through the sync repository.
 */
package com.example.ui

suspend fun MainViewModel.markNotificationAsReadImpl(id: String) {
    cloudSyncRepository.markCloudNotificationRead(id)
}
