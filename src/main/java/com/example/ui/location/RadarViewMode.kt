/*
 * Two display modes a radar screen can switch between.
 */
package com.example.ui.location

enum class RadarViewMode {
    GOOGLE_MAPS,
    RADAR_SONAR
}
