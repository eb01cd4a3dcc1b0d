/*
 * Holds a postal code with its zone, province and coordinates.
 */
package com.example.data.location

data class PostalCodeGeoResult(
    val postalCode: String,
    val zoneName: String,
    val province: String,
    val latitude: Double,
    val longitude: Double
)
