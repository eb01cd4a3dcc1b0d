/*
 * Renders one service request as a card body: a header row with category, client and optional
 * postal code beside distance and budget, then the title, a two-line description and two
 * equal-width action buttons. The route and quote click handlers are built as callable objects and
 * memoized with remember, so recompositions reuse the same instance until their keys change. The
 * function only displays data and forwards clicks; the caller supplies the distance, the context
 * and the quote callback.
 */
package com.example.ui.location

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.ServiceRequestEntity
import com.example.ui.theme.SoluNavy

@Composable
internal fun ServiceRequestSummary(
    req: ServiceRequestEntity,
    dist: Double,
    context: Context,
    onSendQuote: (ServiceRequestEntity) -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The postal-code segment appears only when postalCode is non-blank: "75011" adds " •
            // CP 75011", while "" or "  " adds nothing. Weight 1f lets this text take the
            // remaining width so the right-hand figures stay visible.
            Text(
                "${req.getServiceCategory().title} • ${req.clientName}${req.postalCode.takeIf { it.isNotBlank() }?.let { " • CP $it" }.orEmpty()}",
                color = SoluNavy,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
            )
            // dist is printed as its raw Double (3.0 gives "3.0 km") and the budget is truncated
            // by toInt (49.9 gives "49 €"); softWrap off and one line keep it from wrapping.
            Text(
                "$dist km • ${req.budgetEstimate.toInt()} €",
                color = androidx.compose.ui.graphics.Color(0xFF059669),
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(req.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(
            req.description,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // IntrinsicSize.Max with fillMaxHeight on each button makes both match the taller one,
        // never below 42dp, when a label wraps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val openRoutePress = remember(context, req) { RouteAction(context, req) }
            OutlinedButton(
                onClick = openRoutePress,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 42.dp),
            ) { GeolocationRadarScreenSlots.directionsButtonContent(this) }
            // Keyed on onSendQuote and req, so a new callback or request rebuilds the handler.
            val onSendQuotePress = remember(onSendQuote, req) { SendQuoteAction(onSendQuote, req) }
            Button(
                onClick = onSendQuotePress,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 42.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
            ) { GeolocationRadarScreenSlots.requestQuoteButtonContent(this) }
        }
    }
}
