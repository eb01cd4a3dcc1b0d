/*
 * Returns the latest admin broadcast for a popup only when it is active, has non-blank text and is
 * not the dismissed one.
 */
package com.example.ui

class ActivePopupBroadcastFilter {
    operator fun invoke(
        latestBroadcast: com.example.data.preferences.AdminBroadcastMessage?,
        dismissedId: String?
    ): com.example.data.preferences.AdminBroadcastMessage? {
        val b = latestBroadcast
        if (b != null && b.isActive && b.message.isNotBlank() && b.id != dismissedId) {
            return b
        }
        return null
    }
}
