/*
 * Renders one professional's row inside an SOS card as a callable ColumnScope content lambda,
 * built from a Context, a ProfessionalEntity and an ETA in minutes. A left column stacks the pro's
 * tags above a location line, and a right-hand button hands the same context and pro to
 * EmergencySosCallAction when tapped. Only the three constructor values are kept, so each
 * composition reads pro's current fields.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.util.PlatformActionHelper

/**
 * Implements the composable function type taking a ColumnScope (the receiver form is not allowed
 * as a supertype), so an instance can be passed wherever a card expects its column content lambda.
 */
private class EmergencySosProfessionalContent(
    private val context: Context,
    private val pro: ProfessionalEntity,
    private val eta: Int,
) : @Composable (ColumnScope) -> Unit {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width the button does not take, and the end
            // padding keeps the text 8dp clear of the button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    EmergencySosTags(pro)
                }
                // Adds the postal code only when it has non-blank text, so "12345" gives " • CP
                // 12345", while a blank code leaves cpText empty and the parentheses hold just the
                // neighborhood.
                val cpText = pro.postalCode.takeIf { it.isNotBlank() }?.let { " • CP $it" }.orEmpty()
                // Distance comes from LocationHelper.formatDistance on distanceKm, and eta is
                // shown unchanged after a tilde.
                Text(
                    text = "📍 ${LocationHelper.formatDistance(pro.distanceKm)} (${pro.neighborhood}$cpText) • ETA ~$eta min",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF0284C7),
                )
            }

            // heightIn keeps the button at least 40dp tall, and the test tag lets UI tests find
            // it.
            Button(
                onClick = { EmergencySosCallAction(context, pro) },
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .testTag("btn_call_emergency_pro"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF16A34A),
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                EmergencySosDialogSlots.callButtonContent(this)
            }
        }
    }
}

/**
 * The pro's name in bold, then small chips for the 24h guard and the rating; FlowRow wraps them
 * onto a second line when the name is long.
 */
@Composable
private fun EmergencySosTags(pro: ProfessionalEntity) {
    Text(
        text = pro.businessName.ifBlank { pro.name },
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF991B1B),
    )
    if (pro.emergency24h) {
        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFEE2E2)) {
            Text(
                text = "GUARDIA 24H",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Black,
                color = Color(0xFFDC2626),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
    Text(
        text = "⭐ ${"%.1f".format(pro.rating)} (${pro.reviewCount})",
        style = MaterialTheme.typography.labelSmall,
        color = Color(0xFF92400E),
    )
}

/**
 * The call button's action: opens the dialer with the pro's phone (copied to the clipboard when
 * the device has no dialer).
 */
private fun EmergencySosCallAction(context: Context, pro: ProfessionalEntity) {
    PlatformActionHelper.safeDialPhone(context, pro.phone)
}
