/*
 * Holds a user position with accuracy, area label, live-GPS flag and postal code; lastUpdated
 * defaults to the time of construction.
 */
package com.example.data.location

data class UserLocation(
    val latitude: Double = 40.4168, // Spain Center (Madrid) as default placeholder
    val longitude: Double = -3.7038,
    val accuracyMeters: Float = 12f,
    val neighborhoodName: String = "Tu zona actual",
    val isGpsLive: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis(),
    val postalCode: String = ""
)
