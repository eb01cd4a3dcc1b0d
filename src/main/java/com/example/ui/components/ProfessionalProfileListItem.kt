/*
 * One professional as a clickable list card: category icon, name and business, rating, distance
 * and rate, with a 24h chip for pros on emergency guard. The compact form (SOS dialog) uses
 * tighter padding and drops the tagline, so three pros fit the dialog.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.ui.theme.SoluNavy

/**
 * The whole card is one click target that hands back the same entity it drew; isCompact changes
 * only the padding, the icon size and whether the tagline appears.
 */
@Composable
fun ProfessionalProfileListItem(
    professional: ProfessionalEntity,
    onProfessionalClick: (ProfessionalEntity) -> Unit,
    isCompact: Boolean = false
) {
    // The test tag carries the professional's id, so each card in a list can be found on its own.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { onProfessionalClick(professional) }
            .testTag("pro_item_${professional.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(if (isCompact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon size follows the compact flag, 22dp compact and 28dp otherwise; the tint is
            // fixed.
            CategoryIcon(professional.getServiceCategory(), Modifier.size(if (isCompact) 22.dp else 28.dp), tint = SoluNavy)
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text column take the width left by the icon and the 24h chip.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The name is held to one line with an ellipsis, so a long name does not push the
                // rating line down.
                Text(
                    text = professional.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The business line is skipped when blank, so a pro without one leaves no empty
                // gap; it is cut at one line without an ellipsis.
                if (professional.businessName.isNotBlank()) {
                    Text(professional.businessName, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // "%.1f" formats in the device's default locale, so a rating of 4.75 shows as 4.8,
                // or 4,8 in a Spanish locale; toInt() drops any fraction of the rate, so 35.9
                // shows as 35 €/h.
                Text(
                    text = "⭐ ${"%.1f".format(professional.rating)} (${professional.reviewCount}) • ${LocationHelper.formatDistance(professional.distanceKm)} • ${professional.hourlyRate.toInt()} €/h",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF0284C7)
                )
                // The tagline needs both the full-size card and non-blank text; it gets up to two
                // lines, then an ellipsis.
                if (!isCompact && professional.tagline.isNotBlank()) {
                    Text(professional.tagline, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The chip comes after the weighted column, so it keeps its own width and the text
            // column shrinks to make room.
            if (professional.emergency24h) {
                Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFEE2E2)) {
                    Text(
                        text = "24H",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Black,
                        color = Color(0xFFDC2626),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
