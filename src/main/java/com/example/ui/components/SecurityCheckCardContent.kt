/*
 * Draws one security check as a row, with a circular status icon on the left. Beside the icon is a
 * column holding the title and status badge, then the description, then the recommendation. The
 * class keeps only the check it was built with. Every background, icon, tint and badge fill is
 * chosen from that check's status, so four separate when expressions must stay in step. Content is
 * an extension on ColumnScope, so it can only be called inside a Column's content lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.security.SecurityCheckItem
import com.example.data.security.SecurityStatus

/**
 * Renders the layout for a single security check row.
 */
internal class SecurityCheckCardContent(
    private val check: SecurityCheckItem
) {
    /**
     * Holds no state of its own, so everything shown comes from check; to show a different check,
     * build a new instance.
     */
    @Composable
    fun ColumnScope.Content() {
        // Top alignment keeps the icon level with the title line even when the description wraps
        // onto several lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // An 18dp icon centred in this 32dp circle leaves (32 - 18) / 2 = 7dp of coloured
            // background on every side.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(
                        when (check.status) {
                            SecurityStatus.PASSED -> Color(0xFFDCFCE7)
                            SecurityStatus.WARNING -> Color(0xFFFEF3C7)
                            // These three fills are the same values used for the badge Surface
                            // below, so the circle and the badge share one fill per status.
                            SecurityStatus.FAIL -> Color(0xFFFEE2E2)
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = when (check.status) {
                        SecurityStatus.PASSED -> Icons.Default.CheckCircle
                        SecurityStatus.WARNING -> Icons.Default.Warning
                        SecurityStatus.FAIL -> Icons.Default.Cancel
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = when (check.status) {
                        SecurityStatus.PASSED -> Color(0xFF16A34A)
                        SecurityStatus.WARNING -> Color(0xFFD97706)
                        SecurityStatus.FAIL -> Color(0xFFDC2626)
                    }
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives this column all the width left after the 32dp icon and the 12dp
            // spacer, so long text wraps instead of being pushed past the row's edge.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title's own weight lets it shrink and wrap while the badge keeps its
                    // natural width; the 8dp end padding keeps the two apart.
                    Text(
                        text = check.title,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        color = Color(0xFF0F172A),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = when (check.status) {
                            SecurityStatus.PASSED -> Color(0xFFDCFCE7)
                            SecurityStatus.WARNING -> Color(0xFFFEF3C7)
                            SecurityStatus.FAIL -> Color(0xFFFEE2E2)
                        }
                    ) {
                        // SecurityStatusBadge receives the whole check and draws inside the
                        // status-coloured rounded surface.
                        SecurityStatusBadge(check)
                    }
                }

                // This gap and the one below it are equal 4dp steps separating the title row, the
                // description and the recommendation.
                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = check.description,
                    color = Color(0xFF475569),
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(modifier = Modifier.height(4.dp))

                // The recommendation is prefixed with a fixed glyph and a space, and drawn at 11sp
                // over labelSmall to set it apart as secondary advice.
                Text(
                    text = "\uD83D\uDCA1 ${check.recommendation}",
                    color = Color(0xFF64748B),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 11.sp
                    )
                )
            }
        }
    }
}

/**
 * The status word inside the check's coloured badge, in the same hue as the row's icon tint.
 */
@Composable
private fun SecurityStatusBadge(check: SecurityCheckItem) {
    val (label, color) = when (check.status) {
        SecurityStatus.PASSED -> "SUPERADO" to Color(0xFF15803D)
        SecurityStatus.WARNING -> "AVISO" to Color(0xFFB45309)
        SecurityStatus.FAIL -> "FALLO" to Color(0xFFB91C1C)
    }
    Text(
        text = label,
        color = color,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Black),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
