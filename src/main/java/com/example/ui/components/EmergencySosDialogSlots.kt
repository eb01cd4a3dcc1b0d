/*
 * Holds the SOS dialog's fixed pieces of content as composable lambda values. Each value is built
 * once when the object is initialised and reused, because none of them reads outside state. Some
 * values nest inside others: sosTitleRow puts a Surface around oneTapBadgeLabel, and
 * noTechnicianNoticeCard wraps noTechnicianNoticeText in a bordered Surface. The receivers differ
 * (FlowRowScope, RowScope, LazyItemScope or none), so each value fits only a slot that expects the
 * same receiver type.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SoluBlue

// Shared, state-free composable lambdas used by the SOS emergency dialog.
@OptIn(ExperimentalLayoutApi::class)
object EmergencySosDialogSlots {

    // "1-TAP" badge shown next to the dialog title.
    internal val oneTapBadgeLabel: @Composable () -> Unit = {
        Text(
            "1-TAP",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )
        )
    }

    /**
     * Title content for a FlowRow. Both the 18sp heading and the badge Surface use FlowRowScope's
     * align(CenterVertically), so the shorter badge is centred against the title. If space runs
     * out, FlowRow wraps the badge onto the next line and leaves the title uncrowded.
     */
    internal val sosTitleRow: @Composable FlowRowScope.() -> Unit = {
        Text(
            "Asistencia SOS 24 Horas",
            modifier = Modifier.align(Alignment.CenterVertically),
            color = Color(0xFF991B1B),
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        )
        Surface(
            modifier = Modifier.align(Alignment.CenterVertically),
            shape = RoundedCornerShape(4.dp),
            color = Color(0xFFEF4444),
            content = oneTapBadgeLabel
        )
    }

    /**
     * Close icon for an icon-button slot. The "Cerrar" content description gives screen readers a
     * label, since the icon shows no text of its own.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }

    /**
     * Centred label for a RowScope slot. Going by its text, this is the button that dismisses the
     * dialog and returns to the start screen.
     */
    internal val backToHomeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Entendido / Volver al Inicio",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Centred label for a RowScope slot that offers to load a sample SOS emergency. Its colour
     * comes from SoluBlue in the app theme.
     */
    internal val loadExampleButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u2728 Cargar ejemplo de emergencia SOS",
            color = SoluBlue,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Lazy list item that serves as step 1 of the form, the heading above the emergency-type
     * choice. It uses onSurface so the text follows the current theme.
     */
    internal val emergencyTypeHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "1. Selecciona la emergencia:",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * Label text for the exact address/floor input. It takes no receiver, so it can go into any
     * plain composable slot.
     */
    internal val addressLabel: @Composable () -> Unit = {
        Text("Direcci\u00f3n exacta / Piso")
    }

    /**
     * Label for the postal code input.
     */
    internal val postalCodeLabel: @Composable () -> Unit = {
        Text("CP")
    }

    /**
     * Label for the free-text description, which its own wording marks as optional.
     */
    internal val descriptionLabel: @Composable () -> Unit = {
        Text("Qu\u00e9 ocurre exactamente (opcional)")
    }

    /**
     * Example text showing the user what kind of description to write.
     */
    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text("Ej: Sale agua bajo el fregadero y no cierra la llave...")
    }

    // Notice shown when no technician is on 24h duty nearby.
    internal val noTechnicianNoticeText: @Composable () -> Unit = {
        Text(
            "Ning\u00fan t\u00e9cnico tiene guardia 24h activa ahora mismo en este radio. Al pulsar el bot\u00f3n rojo, tu aviso quedar\u00e1 en prioridad SOS para el primer profesional disponible.",
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF92400E),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Lazy list item that shows the no-technician notice inside a full-width Surface with 12dp
     * rounded corners and a 1dp border. The notice's own 12dp padding keeps the text clear of that
     * border.
     */
    internal val noTechnicianNoticeCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFFFBEB),
            border = BorderStroke(1.dp, Color(0xFFFDE68A)),
            content = noTechnicianNoticeText
        )
    }

    /**
     * Content for the compact call button: a 14dp phone icon, a 4dp gap, then an 11sp "Llamar"
     * label. The icon's contentDescription is null because the text beside it already names the
     * action.
     */
    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Llamar", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Content for the main SOS alert button. It uses a 20dp icon and an 8dp gap, larger than the
     * call button's 14dp and 4dp, so it stands out. The icon is decorative for the same reason:
     * the centred text carries the meaning.
     */
    internal val sendSosAlertButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NotificationsActive, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "\ud83d\udea8 ENVIAR ALERTA SOS INMEDIATA",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black)
        )
    }
}
