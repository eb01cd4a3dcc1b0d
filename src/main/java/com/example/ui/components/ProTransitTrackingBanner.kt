/*
 * Banner that follows a professional's trip to the job from the quote's transit fields: on the
 * way with the estimated arrival time, or arrived with the PIN that the client reads out to check
 * it is the right person. It shows nothing while the professional has not set off. The call and
 * doorbell actions are the caller's: the doorbell button appears only when one is given.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.ui.localization.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ProTransitTrackingBanner(
    quote: QuoteEntity,
    onCall: () -> Unit,
    modifier: Modifier = Modifier,
    onDoorbell: (() -> Unit)? = null
) {
    val enRoute = quote.proTransitStatus == "EN_ROUTE"
    if (!enRoute && quote.proTransitStatus != "ARRIVED") return
    Surface(
        modifier = modifier.fillMaxWidth().testTag("pro_transit_banner_${quote.id}"),
        shape = RoundedCornerShape(10.dp),
        color = if (enRoute) Color(0xFFEFF6FF) else Color(0xFFECFDF5),
        border = BorderStroke(1.dp, if (enRoute) Color(0xFF93C5FD) else Color(0xFF6EE7B7))
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            if (enRoute) {
                Text("🚗 " + tr("pro_en_route"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                // The expected arrival is the departure time plus the ETA the professional gave.
                val eta = quote.proTransitStartedAt?.let { started ->
                    " • llegada prevista ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(started + quote.proTransitEtaMinutes * 60_000L))}"
                }.orEmpty()
                Text("${quote.proName} llegará en ~${quote.proTransitEtaMinutes} min$eta", style = MaterialTheme.typography.bodySmall)
            } else {
                Text("📍 " + tr("pro_arrived"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                Text("Comprueba su identidad con el PIN de llegada: ${quote.arrivalPin}", style = MaterialTheme.typography.bodySmall)
            }
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = onCall, content = ProTransitTrackingBannerSlots.callButtonContent)
                if (onDoorbell != null) {
                    OutlinedButton(onClick = onDoorbell, content = ProTransitTrackingBannerSlots.doorbellButtonContent)
                }
            }
        }
    }
}
