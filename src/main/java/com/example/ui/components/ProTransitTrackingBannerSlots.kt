/*
 * Holds two fixed composable button bodies for a row-scoped slot, each a 16dp decorative icon, a
 * 4dp spacer and a single-line label. Because they are vals inside an object, each lambda is built
 * once and every caller shares that same instance. The labels are fixed Spanish strings with no
 * parameters, so changing the wording means editing it here.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Doorbell
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ProTransitTrackingBannerSlots {

    /**
     * The icon's null contentDescription leaves screen readers to announce only the label. The
     * label is bold and ellipsized at one line, so a narrow button truncates it instead of growing
     * taller.
     */
    internal val callButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.Call,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Llamar",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

    /**
     * This has the same layout as the call button, but the longer label keeps the default weight
     * and is not bold.
     */
    internal val doorbellButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.Doorbell,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Tocar Telefonillo",
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
}
