/*
 * Holds four fixed composable lambdas for the job completion report dialog: a close icon, a label
 * for loading a sample report, example text for the report field and the save-and-notify button
 * content. Each is an object val built once and shared. None holds state, so only the theme and
 * soluBlue affect them.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.soluBlue

object JobCompletionReportDialogSlots {
    /**
     * This has no receiver, so it fits plain slots such as an icon button's content. "Cerrar" is
     * its only accessible label because there is no visible text.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }

    /**
     * This is a Row-scoped label coloured with soluBlue, which is imported from the app theme
     * rather than taken from MaterialTheme.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            "✨ Cargar ejemplo de informe",
            color = soluBlue,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * This is plain text with no receiver, suited to a hint or placeholder slot. It shows the kind
     * of detail a report is expected to contain.
     */
    val `lambda-3`: @Composable () -> Unit = {
        Text("Ej. Se cambió la válvula de seguridad y manguitos. Se purgó el termo y se comprobó estanqueidad a 3 bar...")
    }

    /**
     * The icon has a null description, so the button is announced by its text. The white colour
     * assumes a dark button background behind it.
     */
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "Guardar Informe y Notificar al Cliente",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
