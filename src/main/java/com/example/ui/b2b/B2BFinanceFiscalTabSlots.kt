/*
 * Holds two fixed composable lambdas for the finance fiscal tab. One is a download icon with a
 * label for an export button. The other is a placeholder card shown when there are no invoices.
 * Both are vals in an object, so each lambda is built once and every caller shares the same
 * instance. They take no parameters, so only theme values change how they look.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object B2BFinanceFiscalTabSlots {
    /**
     * The RowScope receiver means this must go into a Row-scoped slot, such as a button's content.
     * The icon has a null content description, so accessibility services announce only the text
     * label.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Exportar CSV Gestor",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The LazyItemScope receiver means this is used as an item inside a lazy list. fillMaxWidth
     * lets the card span the list width. The background is surfaceVariant at half alpha, so it
     * follows the theme.
     */
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ) {
            // The 24dp padding surrounds the message, and center alignment positions it in the
            // box. TextAlign.Center keeps wrapped lines centred too.
            Box(Modifier.padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "No hay facturas registradas en este trimestre.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
