/*
 * Chooses which notifications the current user sees: an ADMIN account gets every notification, and
 * everyone else gets the ones aimed at their audience or at ALL.
 */
package com.example.ui

class ActiveNotificationsFilter {
    operator fun invoke(
        allNotifications: List<com.example.data.local.AppNotificationEntity>,
        activeUserRole: com.example.data.model.UserRole,
        activeAccount: com.example.data.local.UserAccountEntity?
    ): List<com.example.data.local.AppNotificationEntity> {
        // Admins see every notification unfiltered
        if (activeAccount?.role == "ADMIN") return allNotifications
        // An executive dashboard view, a PRO account role or a B2B_PRO view each select PRO. For
        // example, a CLIENT account viewing as B2B_PRO still gets PRO notifications, and a null
        // account depends on the view alone.
        val targetRole = when {
            activeUserRole == com.example.data.model.UserRole.EXECUTIVE_DASHBOARD || activeAccount?.role == "PRO" || activeUserRole == com.example.data.model.UserRole.B2B_PRO -> "PRO"
            else -> "CLIENT"
        }
        return allNotifications.filter { it.targetRole == targetRole || it.targetRole == "ALL" }
    }
}
