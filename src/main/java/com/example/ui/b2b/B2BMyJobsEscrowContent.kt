/*
 * Renders one quote's escrow summary and a single action area under it. Every text and the branch
 * choice come from the QuoteEntity passed in. The only output is the onOpenProDefense callback,
 * which gets that same quote when the button is tapped. The composable keeps no state of its own.
 * A changed claim status therefore only shows once the caller recomposes with an updated quote.
 */
package com.example.ui.b2b

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.QuoteEntity

/**
 * The caller decides what opening the defense does; this function only forwards the quote it was
 * given and never changes it.
 */
@Composable
fun B2BMyJobsEscrowContent(
    quote: QuoteEntity,
    onOpenProDefense: (QuoteEntity) -> Unit
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Security,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF2563EB)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                // toInt truncates any fractional part of the escrow amount, so a value of 149.99
                // is shown as 149 €.
                Text(
                    text = "🔒 Dinero en Garantía Segura: ${quote.escrowAmount.toInt()} €",
                    color = Color(0xFF1E40AF),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
                // The payment method is inserted exactly as stored, with no mapping or formatting.
                Text(
                    text = "Pagado por cliente vía ${quote.escrowPaymentMethod}. Cubierto por Seguro Antifraude Profesional (0€).",
                    color = Color(0xFF3B82F6),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                )
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Offer the defense action only while no insurance claim is open or answered
        if (quote.proInsuranceClaimStatus != "CLAIM_OPEN" && quote.proInsuranceClaimStatus != "DEFENSE_SUBMITTED") {
            // The button appears for every claim status other than the two checked above. Tapping
            // it passes the whole quote, not just its id. The test tag carries quote.id so each
            // card's button stays distinct when several quotes are on screen.
            OutlinedButton(
                onClick = { onOpenProDefense(quote) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("btn_open_pro_defense_${quote.id}"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF047857)),
                border = BorderStroke(1.dp, Color(0xFF047857)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "Abrir defensa del seguro profesional",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
            }
        } else {
            // Replaces the button once a claim is open or its defense has been submitted, so a
            // second defense cannot be started from this card.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pro_insurance_claim_open_${quote.id}"),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFECFDF5),
                border = BorderStroke(1.dp, Color(0xFF6EE7B7))
            ) {
                // Shows the raw status constant, so the user sees CLAIM_OPEN or DEFENSE_SUBMITTED
                // verbatim.
                Text(
                    text = "Reclamación de seguro: ${quote.proInsuranceClaimStatus}",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }
    }
}
