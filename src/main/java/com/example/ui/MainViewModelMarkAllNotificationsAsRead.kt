/*
 * Marks every cloud notification as read by delegating to the cloud sync repository.
 */
package com.example.ui

internal suspend fun MainViewModel.mainViewModelMarkAllNotificationsAsRead() {
    cloudSyncRepository.markAllCloudNotificationsRead()
}
