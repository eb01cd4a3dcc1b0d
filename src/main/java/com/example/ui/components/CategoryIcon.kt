/*
 * Draws the Material icon that a service category names in its iconName field (WaterDrop for
 * plumbing, Bolt for electricity, ...). The caller sets the size through the modifier and the
 * colour through tint.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.FormatPaint
import androidx.compose.material.icons.filled.HomeRepairService
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Yard
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.data.model.ServiceCategory

@Composable
fun CategoryIcon(
    category: ServiceCategory,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    // Keyed on iconName, so the enum's own field decides the picture; an unknown name falls back
    // to the generic repair-kit icon.
    val icon = when (category.iconName) {
        "WaterDrop" -> Icons.Default.WaterDrop
        "Bolt" -> Icons.Default.Bolt
        "AcUnit" -> Icons.Default.AcUnit
        "VpnKey" -> Icons.Default.VpnKey
        "Yard" -> Icons.Default.Yard
        "Pool" -> Icons.Default.Pool
        "FormatPaint" -> Icons.Default.FormatPaint
        else -> Icons.Default.HomeRepairService
    }
    Icon(imageVector = icon, contentDescription = category.title, modifier = modifier, tint = tint)
}
