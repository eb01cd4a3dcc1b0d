/*
 * Supplies fixed composable slot contents for a review flow. The row-scoped lambdas fill button
 * bodies, and the plain lambdas fill slots that take no row receiver. Each val inside the object
 * is built once and shared by all callers. None of them takes parameters, so their text, colours
 * and sizes are fixed here. Icons that sit next to a label are left without a description, so
 * accessibility relies on the label text.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SoluNavy

object ReviewComponentsSlots {

    /**
     * The icon is 15dp, one dp smaller than the other buttons' icons. The label is limited to one
     * line but sets no overflow, so the default clipping applies instead of an ellipsis.
     */
    internal val rateReviewButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.RateReview,
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Valorar",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

    /**
     * This is the only icon here that has a contentDescription, because it has no label beside it
     * to describe it. No size is set, so the Icon default applies.
     */
    internal val closeIconContent: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Cerrar"
            )
        }

    /**
     * Text only, coloured with the theme's SoluNavy and centred. No maxLines is set, so it can
     * wrap over several lines.
     */
    internal val sampleButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "✨ Cargar ejemplo de valoración",
                color = SoluNavy,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

    /**
     * Uses default text styling with no line limit, so the whole sample sentence wraps to fit.
     */
    internal val placeholderTextContent: @Composable (() -> Unit) =
        {
            Text(text = "Ej: Muy puntual, limpio y transparente con el presupuesto. Dejó todo funcionando perfectamente...")
        }

    /**
     * Centred, single line and ellipsized, with no icon.
     */
    internal val cancelButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Cancelar",
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

    /**
     * The spacer here is 6dp instead of the 4dp used in the other buttons. The label is bold,
     * centred and ellipsized at one line.
     */
    internal val publishButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Publicar Valoración",
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
}
