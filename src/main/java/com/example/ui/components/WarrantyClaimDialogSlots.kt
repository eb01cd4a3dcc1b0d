/*
 * Supplies fixed Compose content for a warranty claim dialog as stored lambda values. The values
 * are the bold send-request label, the cancel label, a title row with a tool icon, a blue label
 * for loading a warranty example, and a placeholder hint for a text field. The lambdas typed with
 * a RowScope receiver must run inside a Row-based slot, such as a button's content. The plain
 * lambdas fit any composable slot.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy

/**
 * Because this is an object, each val is created once and the same lambda instance is handed to
 * every caller.
 */
internal object WarrantyClaimDialogSlots {
  /**
   * Lambda-1 @[RowScope] (WarrantyClaimDialog.kt:147)
   */
  val lambda1457237673: @Composable RowScope.() -> Unit = {
    Text(
      text = "Enviar Solicitud al Profesional",
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Lambda-2 @[RowScope] (WarrantyClaimDialog.kt:155)
   */
  val lambda96511928: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  /**
   * Lambda-3 (WarrantyClaimDialog.kt:57)
   */
  val lambdaNeg2108480323: @Composable () -> Unit = {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // A null contentDescription marks the icon as decorative, so the title text beside it
      // carries the meaning for accessibility.
      Icon(imageVector = Icons.Default.Handyman, contentDescription = null, tint = soluNavy)
      // Keeps an 8dp gap between the icon and the title.
      Spacer(modifier = Modifier.width(8.dp))
      // With weight(1f) the title takes all row width left after the icon and spacer, so a long
      // title wraps there.
      Text(
        text = "Revisión en Garantía Sin Coste",
        modifier = Modifier.weight(1f),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
      )
    }
  }

  /**
   * Lambda-4 @[RowScope] (WarrantyClaimDialog.kt:96)
   */
  val lambda441595585: @Composable RowScope.() -> Unit = {
    Text(
      text = "✨ Cargar ejemplo de garantía",
      color = soluBlue,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Lambda-5 (WarrantyClaimDialog.kt:117)
   */
  val lambdaNeg651502547: @Composable () -> Unit = {
    Text(text = "Ej: Vuelve a gotear la junta bajo el fregadero tras dos semanas de uso...")
  }
}
