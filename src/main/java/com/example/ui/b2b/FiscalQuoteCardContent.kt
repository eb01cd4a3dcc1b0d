/*
 * Renders the body of a quote card as a row. The left column shows a shortened quote number, the
 * base and tax breakdown, and a warranty line when one exists. The right column shows the total
 * and an escrow badge. The caller passes in the regime, rate label, base and tax already worked
 * out, and this function only formats them. It extends ColumnScope, so it must be called inside a
 * Column.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.QuoteEntity
import com.example.data.model.FiscalTaxRegime
import com.example.ui.theme.SoluNavy

@Composable
internal fun ColumnScope.FiscalQuoteCardContent(
    quote: QuoteEntity,
    effectiveRegime: FiscalTaxRegime,
    ratePercentLabel: String,
    quoteBase: Double,
    quoteTax: Double
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column whatever width the right column leaves, so long text wraps
        // here instead of pushing the total off the row.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            // takeLast(4) keeps the last four characters, for example "abc123" gives "#c123". An
            // id shorter than four characters is shown whole.
            Text(
                text = "Presupuesto #" + quote.id.takeLast(4),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            // The regime code and rate label are joined into the format pattern, and "%%" prints a
            // literal percent. For example, base 100.0, tax 21.0 and label "21" give "Base: 100.00
            // € • CODE (21%): 21.00 €". There is no explicit locale, so the decimal separator
            // follows the device.
            Text(
                text = String.format("Base: %.2f € • " + effectiveRegime.code + " (" + ratePercentLabel + "%%): %.2f €", quoteBase, quoteTax),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The line appears only when warrantyValidUntil is set, but the day count it prints
            // comes from warrantyDaysRemaining.
            if (quote.warrantyValidUntil != null) {
                Text(
                    text = "\uD83D\uDEE1\uFE0F Garantía legal activa hasta " + quote.getWarrantyDaysRemaining() + " días",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF15803D)
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // softWrap false and maxLines 1 keep the total on a single line.
            Text(
                text = String.format("%.2f €", quote.totalCost),
                style = MaterialTheme.typography.titleMedium.copy(color = SoluNavy, fontWeight = FontWeight.Bold),
                softWrap = false,
                maxLines = 1
            )
            // Escrow status badge
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color(if (quote.escrowStatus == "RELEASED_TO_PRO") 0xFFDCFCE7 else 0xFFEFF6FF)
            ) {
                // Any escrowStatus other than "RELEASED_TO_PRO", null included, shows the retained
                // label and the matching background colour.
                Text(
                    text = if (quote.escrowStatus == "RELEASED_TO_PRO") "🔓 Liberado (Pro)" else "🔒 Retenido (Escrow)",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
