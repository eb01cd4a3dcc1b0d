/*
 * Holds the fixed parts of a travel-fee settings dialog as shared lambda values, so every use gets
 * the same instance and nothing is rebuilt on each call. Each value draws only static content: a
 * title row with a car badge, a label for the visit amount, and labels for the load-sample, save
 * and cancel actions. None of them takes parameters or reads state, so the code that places them
 * supplies all behaviour.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy

internal object CalloutFeeConfigDialogSlots {
  // Dialog title: car icon in a circle followed by the title text
  internal val calloutFeeTitle: @Composable () -> Unit = {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Clipping to CircleShape before the background call makes the fill circular; reversing
        // the order would paint a square. The 20dp icon centred in 36dp leaves 8dp on each side.
        Box(
          modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(
              color = Color(0xFFEFF6FF))
          ,
          contentAlignment = Alignment.Center
        ) {
          // A null contentDescription keeps screen readers off the icon, because the title text
          // already states the meaning.
          Icon(
            imageVector = Icons.Filled.DirectionsCar,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = soluNavy
          )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1f gives the text all width left after the 36dp badge and 10dp spacer, so a long
        // title wraps instead of pushing the badge out.
        Text(
          modifier = Modifier.weight(1f),
          text = "Tarifa de Desplazamiento",
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleMedium
        )
      }
  }

  internal val visitFeeLabel: @Composable () -> Unit = {
      Text(
        text = "Importe de visita / diagnosis (€)"
      )
  }

  /**
   * The RowScope receiver means these labels can only be invoked inside a Row scope. This one is
   * only the label; the action that loads the sample amount comes from the caller.
   */
  internal val loadExampleButtonContent: @Composable RowScope.() -> Unit = {
      Text(
        text = "✨ Cargar tarifa ejemplo (35€)",
        color = soluBlue,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
      )
  }

  internal val saveFeeButtonContent: @Composable RowScope.() -> Unit = {
      Text(
        text = "Guardar Tarifa",
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
      )
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(
        text = "Cancelar"
      )
  }
}
