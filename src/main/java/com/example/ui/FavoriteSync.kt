/*
 * Mirrors a favorite toggle by adding it with the user's email or removing it by pro id alone.
 */
package com.example.ui

internal suspend fun MainViewModel.runFavoriteSync(isNowFavorite: Boolean, proId: String, userEmail: String) {
    if (isNowFavorite) {
        firestorePlatformSync.setFavorite(proId, userEmail)
    } else {
        firestorePlatformSync.removeFavorite(proId)
    }
}
