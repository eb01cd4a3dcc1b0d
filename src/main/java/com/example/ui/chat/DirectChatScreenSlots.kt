/*
 * Holds the direct chat screen's fixed pieces of UI as top-level composable values, so each lambda
 * is allocated once. secureChannelBanner is a LazyItemScope extension, so it can go straight into
 * a lazy list item. It wraps secureChannelInfoContent in a bordered, rounded Surface. The banner
 * reads that value only when it composes, and by then every top-level value in the file has been
 * initialized, even though the content is declared further down. sendButtonContent uses the
 * RowScope receiver of a button's content slot. soluNavy and soluGreen come from the theme
 * package, while the other colors are fixed ARGB literals.
 */
package com.example.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Shield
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
import com.example.ui.theme.soluGreen
import com.example.ui.theme.soluNavy

/**
 * Singleton instances for DirectChatScreen.kt composable lambdas.
 */
internal val secureChannelBanner: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF1F5F9),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
        content = secureChannelInfoContent,
    )
}

/**
 * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Volver",
        tint = soluNavy,
    )
}

/**
 * The fixed white tint ignores whatever content color the enclosing button provides.
 */
internal val sendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = "Enviar",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

/**
 * The padding is on the Text itself, so the label carries its own inner spacing inside whatever
 * container holds it.
 */
internal val loadSampleTextLabel: @Composable () -> Unit = {
    Text(
        "\u2728 Cargar texto de prueba para traducir",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = soluNavy,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
    )
}

/**
 * The Column centers its children horizontally, so the heading row and the description share one
 * center axis.
 */
internal val secureChannelInfoContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centers the 16 dp shield vertically against the heading text, whose line height differs
        // from the icon's size.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null description marks the shield as decorative, since the heading beside it
            // carries the meaning.
            Icon(
                Icons.Default.Shield,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = soluGreen,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Canal Directo Seguro Casaviva",
                color = soluNavy,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
        Spacer(Modifier.height(4.dp))
        // TextAlign.Center is still needed. The Column only positions the text block as a whole,
        // so once the text wraps, its lines would otherwise start at the left edge.
        Text(
            "0% comisiones en todos los trabajos. Acuerda fecha, presupuesto y detalles técnicos directamente con el profesional sin intermediarios.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Replaces labelSmall's font size with 10 sp, which still scales with the user's font-size
 * setting. The padding sits on the Text, so any background from a parent surrounds it.
 */
internal val twoLanguagesBadge: @Composable () -> Unit = {
    Text(
        "\uD83C\uDF10 2 Idiomas",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF047857),
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
    )
}
