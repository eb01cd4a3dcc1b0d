/*
 * Renders one invoice as a horizontal card row: on the left a receipt icon tile and three text
 * lines (id and client, tax breakdown, series/NIF/registration), on the right the total and a
 * regime badge. Every figure shown is read straight from the InvoiceEntity; the passed pct string
 * is only printed, never used to compute amounts. The function extends ColumnScope, so it can only
 * be called inside a Column, and the badge's inner content is left to FiscalInvoiceSurfaceContent.
 */
package com.example.ui.b2b

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.InvoiceEntity
import com.example.data.model.FiscalTaxRegime
import com.example.ui.theme.soluNavy

// Card content for a single invoice in the fiscal tab.
@Composable
internal fun ColumnScope.FiscalInvoiceCardContent(
    entity: InvoiceEntity,
    regime: FiscalTaxRegime,
    pct: String
) {
        // SpaceBetween pushes the total column against the right edge, whatever the width of the
        // left block.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighted children in a Row are measured after the unweighted right column, so long
            // text here ellipsizes instead of pushing the total off the card.
            Row(modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFE0F2FE)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Receipt,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = soluNavy
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))

                Column {
                    Text(
                        text = "${entity.id} • ${entity.clientName}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The IRPF part is added only when the amount is strictly positive; otherwise
                    // it is an empty string. For example, 150.0 gives " • IRPF -150.00 €".
                    val irpfStr = if (entity.irpfAmount > 0.0) " • IRPF -${"%.2f".format(entity.irpfAmount)} €" else ""
                    // "%.2f" follows the device's default locale, so the decimal separator can be
                    // a comma. With subtotal 1000, pct "21" and vatAmount 210 this reads "Base:
                    // 1000.00 € • <code> (21%): 210.00 €".
                    Text(
                        text = "Base: ${"%.2f".format(entity.subtotal)} € • ${regime.code} ($pct%): ${"%.2f".format(entity.vatAmount)} €$irpfStr",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    
                    // A blank series falls back to "FAC".
                    val series = entity.invoiceSeries.ifBlank { "FAC" }
                    // A zero or negative sequence number is shown as #1.
                    val seq = entity.sequentialNumber.coerceAtLeast(1)
                    // The tax id has no fallback, so an empty value prints as an empty "NIF ".
                    val nif = entity.proTaxId
                    // A blank verifactuCode is replaced by the fixed regulation text.
                    val regNum = entity.verifactuCode.ifBlank { "RD 1619/2012" }
                    
                    Text(
                        text = "$series #$seq • NIF $nif • $regNum",
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                        color = Color(0xFF475569),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                // softWrap false and a single line keep the total from ever wrapping.
                Text(
                    text = "${"%.2f".format(entity.total)} €",
                    style = MaterialTheme.typography.titleSmall.copy(color = soluNavy, fontWeight = FontWeight.Bold),
                    softWrap = false,
                    maxLines = 1
                )
                
                // IGIC gets its own badge colour; every other regime shares the second one.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = if (regime == FiscalTaxRegime.IGIC) Color(0xFFFEF3C7) else Color(0xFFE0F2FE)
                ) {
                    FiscalInvoiceSurfaceContent(regime, pct)
                }
            }
        }
}

/**
 * The regime badge under the invoice total: the tax code and the rate, e.g. "IGIC 7%", in amber
 * for IGIC (matching its badge fill) and in blue for the other regimes.
 */
@Composable
private fun FiscalInvoiceSurfaceContent(regime: FiscalTaxRegime, pct: String) {
    Text(
        text = "${regime.code} $pct%",
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold),
        color = if (regime == FiscalTaxRegime.IGIC) Color(0xFF92400E) else Color(0xFF0369A1),
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
