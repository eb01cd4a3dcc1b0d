/*
 * Carries a point's normalized X and Y, plus its distance in km and bearing in degrees.
 */
package com.example.data.location

data class RadarPointProjection(
    val normalizedX: Float,
    val normalizedY: Float,
    val distanceKm: Double,
    val bearingDeg: Double
)
