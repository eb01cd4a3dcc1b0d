/*
 * Renders a small bold one-line badge showing a fiscal regime's code and a percentage, tinted by
 * regime.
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
import androidx.compose.ui.unit.sp

import com.example.data.model.FiscalTaxRegime

/**
 * The text is the regime's code, a space, then invPct as given plus "%", so a caller passing "7"
 * gets "<code> 7%"; any rounding or formatting of the percentage must happen before this call.
 */
@Composable
fun B2BFinanceRegimeLabel(invRegime: FiscalTaxRegime, invPct: String) {
    // Only IGIC gets the first colour and every other regime shares the second; softWrap false
    // with maxLines 1 keeps the badge on a single line.
    Text(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        text = "${invRegime.code} ${invPct}%",
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 10.sp),
        color = if (invRegime == FiscalTaxRegime.IGIC) Color(0xFFB45309) else Color(0xFF0369A1),
        softWrap = false,
        maxLines = 1
    )
}
