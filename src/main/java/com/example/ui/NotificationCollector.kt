/*
 * Merges each batch of cloud notifications into the repository and shows system notifications for
 * the newly unread items that the merge returns.
 */
package com.example.ui

import com.example.data.remote.CloudNotification
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

class NotificationCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudNotification>> {
    override suspend fun emit(value: List<CloudNotification>) {
        val newUnread = viewModel.repository.mergeCloudNotifications(value)
        // Caps alerts at two per batch, so five new unread items show only the first two.
        newUnread.take(2).forEach { unread ->
            SystemNotificationHelper.showLocalNotification(viewModel.getApplication(), unread.title, unread.message)
        }
    }
}
