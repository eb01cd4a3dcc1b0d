/*
 * Holds three fixed composable lambdas as stored values so each is built once and shared rather
 * than re-created, ready to be passed as slot content.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.example.ui.theme.soluBlue

object SendQuoteDialogSlots {
  /**
   * The RowScope receiver lets this fit row-based slots such as button content; the bold text uses
   * the soluBlue theme colour.
   */
  internal val loadExampleButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "✨ Cargar ejemplo de presupuesto",
        color = soluBlue,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
  }

  internal val closeIcon: @Composable () -> Unit = @Composable {
    // "Cerrar" is the icon's content description, which accessibility services read aloud.
    Icon(Icons.Default.Close, "Cerrar")
  }

  /**
   * White text assumes a dark or coloured container behind it.
   */
  internal val sendQuoteButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Enviar Presupuesto (0% Comisiones)",
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
  }
}
