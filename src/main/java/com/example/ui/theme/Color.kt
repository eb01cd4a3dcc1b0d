/*
 * Declares the fixed color constants that the theme builds its light and dark schemes from,
 * grouped by hue with light, container and on-container variants.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// SoluHogar palette
val SoluNavy = Color(0xFF0B2545)
val SoluNavyLight = Color(0xFF133E87)
val SoluNavyDark = Color(0xFF061426)

val SoluBlue = Color(0xFF0284C7)
val SoluBlueLight = Color(0xFF38BDF8)
val SoluBlueContainer = Color(0xFFE0F2FE)
val SoluOnBlueContainer = Color(0xFF0369A1)

val SoluGold = Color(0xFFD97706)
val SoluGoldLight = Color(0xFFFBBF24)
val SoluGoldContainer = Color(0xFFFEF3C7)
val SoluOnGoldContainer = Color(0xFF92400E)

val SoluGreen = Color(0xFF059669)
val SoluGreenLight = Color(0xFF34D399)
val SoluGreenContainer = Color(0xFFD1FAE5)

val SoluSurfaceLight = Color(0xFFF8FAFC)
val SoluCardLight = Color(0xFFFFFFFF)
/**
 * The two light text colors become the light scheme's on-background, on-surface and
 * on-surface-variant colors.
 */
val SoluTextPrimaryLight = Color(0xFF0F172A)
val SoluTextSecondaryLight = Color(0xFF64748B)

/**
 * The dark scheme takes only its two text colors from this group.
 */
val SoluSurfaceDark = Color(0xFF0B132B)
val SoluCardDark = Color(0xFF1C2541)
val SoluTextPrimaryDark = Color(0xFFF1F5F9)
val SoluTextSecondaryDark = Color(0xFF94A3B8)

/**
 * Lower-case names that the dialogs import for the same three brand colours; JvmName keeps their
 * getters apart from the capitalised ones on the JVM.
 */
@get:JvmName("soluNavyAlias") val soluNavy = SoluNavy
@get:JvmName("soluBlueAlias") val soluBlue = SoluBlue
@get:JvmName("soluGreenAlias") val soluGreen = SoluGreen
