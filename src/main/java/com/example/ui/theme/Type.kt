/*
 * Defines three bundled font families and builds the app's Material 3 Typography from a chosen
 * font style and a size multiplier. buildAppTypography takes the family from the given
 * AppFontStyle and clamps the multiplier. It then applies that family and factor to the headline,
 * title, body and label styles it sets. Any Typography styles it does not set keep their Material
 * defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Each family maps every weight from Normal to Bold to a single font resource, so requests for
 * these weights resolve inside the family instead of falling back to another font.
 */
val PlusJakartaSansFamily = FontFamily(
    Font(R.font.plus_jakarta_sans, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans, FontWeight.Bold),
)

val SpaceGroteskFamily = FontFamily(
    Font(R.font.space_grotesk, FontWeight.Normal),
    Font(R.font.space_grotesk, FontWeight.Medium),
    Font(R.font.space_grotesk, FontWeight.SemiBold),
    Font(R.font.space_grotesk, FontWeight.Bold),
)

val MerriweatherFamily = FontFamily(
    Font(R.font.merriweather, FontWeight.Normal),
    Font(R.font.merriweather, FontWeight.Medium),
    Font(R.font.merriweather, FontWeight.SemiBold),
    Font(R.font.merriweather, FontWeight.Bold),
)

/**
 * The default arguments give CLASSIC at scale 1, which is what the top-level Typography value
 * below uses.
 */
fun buildAppTypography(
    fontStyle: AppFontStyle = AppFontStyle.CLASSIC,
    scaleMultiplier: Float = 1f,
): Typography {
    val fontFamily = fontStyle.fontFamily
    // Clamped to 0.85–1.20. A request of 1.5 becomes 1.2, so headlineLarge becomes 36sp on a
    // 43.2sp line. A request of 0.5 becomes 0.85, so bodyMedium becomes 11.9sp.
    val s = scaleMultiplier.coerceIn(0.85f, 1.20f)
    // Line heights scale by the same factor as font sizes, so their ratio holds. The letter
    // spacing on headlineLarge and bodyLarge stays unscaled.
    return Typography(
        headlineLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp * s,
            lineHeight = 36.sp * s,
            letterSpacing = (-0.5).sp
        ),
        headlineMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp * s,
            lineHeight = 30.sp * s
        ),
        titleLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp * s,
            lineHeight = 26.sp * s
        ),
        titleMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp * s,
            lineHeight = 22.sp * s
        ),
        bodyLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp * s,
            lineHeight = 22.sp * s,
            letterSpacing = 0.2.sp
        ),
        bodyMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp * s,
            lineHeight = 20.sp * s
        ),
        labelLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp * s,
            lineHeight = 18.sp * s
        ),
        labelMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp * s,
            lineHeight = 16.sp * s
        ),
        labelSmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp * s,
            lineHeight = 14.sp * s
        )
    )
}

val Typography = buildAppTypography()
