/*
 * Holds ready-made composable lambdas for the radar screen's labels, chips, badges and button
 * bodies. Each one is built once, when the object first loads, and is then reused. None of them
 * captures a value, so a single shared instance serves every slot it is passed to, and Compose
 * sees the same lambda on every recomposition instead of a new one. Entries with a RowScope
 * receiver fit slots that lay out their content in a row, such as button bodies. The rest fit
 * plain composable slots.
 */
package com.example.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.SoluNavy

/**
 * Members are internal, so only this module can reach them, and each is read by its exact
 * backticked name.
 */
internal object GeolocationRadarScreenSlots {
    /**
     * Shows the same text as mapSampleButtonContent, but the two are separate instances, so editing one
     * leaves the other unchanged.
     */
    internal val sonarSampleButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "Mostrar profesionales registrados de ejemplo")
    }

    /**
     * With softWrap false and maxLines 1 the label stays on one line, and a narrow slot cuts it
     * off instead of wrapping it. noResultsPostalCodesChipLabel repeats it.
     */
    internal val allPostalCodesChipLabel: @Composable () -> Unit = {
        Text(text = "Todos los CP", softWrap = false, maxLines = 1)
    }

    /**
     * noResults24hChipLabel repeats this text, and noResultsCategoriesChipLabel repeats allCategoriesChipLabel.
     * Each copy is edited on its own.
     */
    internal val only24hChipLabel: @Composable () -> Unit = {
        Text(text = "Solo 24h")
    }

    internal val allCategoriesChipLabel: @Composable () -> Unit = {
        Text(text = "Todas")
    }

    internal val noResultsCategoriesChipLabel: @Composable () -> Unit = {
        Text(text = "Todas")
    }

    internal val noResults24hChipLabel: @Composable () -> Unit = {
        Text(text = "Solo 24h")
    }

    internal val noResultsPostalCodesChipLabel: @Composable () -> Unit = {
        Text(text = "Todos los CP", softWrap = false, maxLines = 1)
    }

    internal val mapSampleButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable
        headerContent@{
            Text(
                text = "Mostrar profesionales registrados de ejemplo",
            )
        }

    /**
     * The padding sits on the Box, so the centred label gets 10dp on each side and 6dp above and
     * below. The Box draws no background of its own.
     */
    internal val viewExampleButtonContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(
                    horizontal = 10.dp,
                    vertical = 6.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Copying labelSmall keeps the theme's size and spacing and changes only the weight to
            // bold.
            Text(
                text = "Ver ejemplo",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                ),
                softWrap = false,
                maxLines = 1,
            )
        }
    }

    /**
     * The 12sp size is fixed here, so it does not follow the theme typography.
     */
    internal val postalCodePlaceholder: @Composable () -> Unit = {
        Text(text = "Código postal (Ej. 28013)", color = Color(0xFF94A3B8), fontSize = 12.sp)
    }

    /**
     * The padding is on the Text itself, 8dp on the sides and 4dp top and bottom, so any
     * background the slot draws reaches past the glyphs.
     */
    internal val liveBadgeLabel: @Composable () -> Unit = {
        Text(
            "\u25CF EN VIVO",
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 4.dp,
            ),
            color = Color(0xFF34D399),
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Bold,
            ),
        )
    }

    /**
     * The colour is set inside the copied style, not through the color parameter. Because that
     * parameter is left unspecified, the style's colour is used.
     */
    internal val gpsSettingsButtonContent: @Composable () -> Unit = {
        Text(
            "Ajustes GPS",
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 5.dp,
            ),
            style = MaterialTheme.typography.labelSmall.copy(
                color = SoluNavy,
                fontWeight = FontWeight.Bold,
            ),
        )
    }

    /**
     * A legend of two pairs, each a coloured dot and a label. A 4dp gap separates each dot from
     * its label, and an 8dp gap separates the pairs.
     */
    internal val premiumVerifiedLegend: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // clip comes before background, so the fill is drawn inside the circle. Swapping the
            // two would paint a square 8dp block.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF59E0B)),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Premium",
                color = Color(0xFFFDE68A),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Same 8dp circular dot as the first pair, differing only in colour.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF0284C7)),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Verificado",
                color = Color(0xFFBAE6FD),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The icon stands alone here, so its content description is the only text accessibility
     * services can announce for it.
     */
    internal val directionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Directions,
            contentDescription = "Cómo llegar con Google Maps",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFEA4335),
        )
    }

    /**
     * The receiving Row places the 16dp icon, then a 4dp gap, then the text, in that order.
     */
    internal val directionsButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Directions,
            contentDescription = "Ruta Google Maps",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFEA4335),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Cómo llegar",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * fontSize inside the copy overrides labelSmall's size with 10sp and keeps the rest of the
     * theme style.
     */
    internal val yourPostalCodeBadgeLabel: @Composable () -> Unit = {
        Text(
            text = "Tu CP",
            modifier = Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp,
            ),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            ),
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Unlike the button labels around it, this one is not bold and is allowed to wrap.
     */
    internal val viewProfileButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Ver Perfil",
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Kept to a single line, as in centerPostalCodeButtonContent, so a narrow button clips the word instead
     * of wrapping it.
     */
    internal val requestQuoteButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Presupuesto",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }

    internal val centerPostalCodeButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Centrar CP",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
