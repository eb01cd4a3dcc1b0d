/*
 * Gives the user's postal code, preferring the normalized code from the location and falling back
 * to the account's code.
 */
package com.example.ui

class ActiveUserPostalCodeResolver {
    operator fun invoke(
        activeUserLocation: com.example.data.location.UserLocation,
        activeUserAccount: com.example.data.local.UserAccountEntity?
    ): String {
        // Fall back to the account's postal code when the location yields none
        val normalized = com.example.data.location.LocationHelper.normalizePostalCode(activeUserLocation.postalCode)
        // ifBlank also covers a code that normalizes to whitespace. A null account or a null
        // account code is normalized from an empty string instead.
        return normalized.ifBlank {
            com.example.data.location.LocationHelper.normalizePostalCode(activeUserAccount?.postalCode ?: "")
        }
    }
}
