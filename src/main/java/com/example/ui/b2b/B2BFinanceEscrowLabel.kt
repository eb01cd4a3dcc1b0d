/*
 * Renders a quote's escrow status as a bold one-line badge, relabelling the released state and
 * showing any other status verbatim.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.QuoteEntity

/**
 * Reads only escrowStatus from the quote.
 */
@Composable
fun B2BFinanceEscrowLabel(q: QuoteEntity) {
    // The text and colour each compare escrowStatus exactly and case-sensitively with
    // "RELEASED_TO_PRO", so a new relabelled status must be added to both conditions or the label
    // and colour will disagree.
    Text(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        text = if (q.escrowStatus == "RELEASED_TO_PRO") "COBRADO" else q.escrowStatus,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        color = if (q.escrowStatus == "RELEASED_TO_PRO") Color(0xFF166534) else Color(0xFF1D4ED8),
        softWrap = false,
        maxLines = 1
    )
}
