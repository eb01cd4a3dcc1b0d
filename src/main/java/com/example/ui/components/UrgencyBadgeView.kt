/*
 * A small rounded badge with a request's urgency label, on a pale fill of the urgency's own badge
 * colour (red for 24h, amber for this week, blue for flexible).
 */
package com.example.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.UrgencyLevel
import com.example.ui.localization.AppLocalization
import com.example.ui.localization.LocalAppLanguage

@Composable
fun UrgencyBadgeView(urgency: UrgencyLevel) {
    val color = Color(urgency.badgeColorHex)
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.12f)) {
        Text(
            text = AppLocalization.urgencyLabel(urgency, LocalAppLanguage.current),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }
}
