/*
 * Top-level composable lambdas supply the icon and label content for a professional detail sheet:
 * the header share and close icons, an edit-profile row, a "24h" badge, and the contents of the
 * call, upload, review, chat, appointment and budget buttons. Each lambda is a top-level val, so
 * it is created once and the same instance is passed on every recomposition. The RowScope lambdas
 * match the RowScope content parameter of Material 3 buttons and lay out their children in the
 * caller's Row. The other lambdas build their own Row or a single Icon.
 */
package com.example.ui.b2c

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SoluGold
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy

/**
 * The tint is fixed to white rather than read from LocalContentColor, so this icon ignores the
 * surrounding content color. The content description lets accessibility services announce the
 * share action.
 */
internal val shareIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Compartir perfil profesional",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * With no size modifier, this icon uses Icon's default size, unlike the 20dp share icon next to
 * it.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar perfil",
        tint = Color.White
    )
}

/**
 * The full-width modifier and Center arrangement keep the icon and label centred as one group,
 * whatever width the container has.
 */
internal val editProfileRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Editar y personalizar perfil público",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        // This spacer gives a fixed 8dp gap between the 16dp icon and the bold label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Editar y Personalizar Perfil Público",
            color = Color.White,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * The icon and the text share the same red literal, so a colour change must edit both. The null
 * content description leaves the text "24h" as the only part that is announced.
 */
internal val flash24hRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.FlashOn,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color(0xFFDC2626)
        )
        Text(
            text = "24h",
            color = Color(0xFFDC2626),
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black)
        )
    }
}

/**
 * No tint is set, so the icon takes the content color supplied by the enclosing button. The icon
 * and text are spaced by 4dp at a 12sp label size.
 */
internal val callButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Call,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Llamar",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * This matches the call button's layout, but its label is 11sp instead of 12sp.
 */
internal val uploadButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Subir",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Only the star is tinted gold. The text has no explicit style, so it inherits the button's text
 * style and colour.
 */
internal val firstReviewButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = SoluGold
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Dejar la primera valoración")
}

/**
 * With maxLines 1 and Ellipsis, a narrow button cuts "Chat" with an ellipsis instead of wrapping
 * it to a second line.
 */
internal val chatButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Chat,
        contentDescription = "Chatear",
        modifier = Modifier.size(16.dp),
        tint = SoluNavy
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Chat",
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * This uses the chat button's layout with a green calendar icon, and it shortens long text in the
 * same way.
 */
internal val appointmentButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = "Agendar Cita",
        modifier = Modifier.size(16.dp),
        tint = SoluGreen
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Cita",
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Only text is shown, so this button's content has no icon or spacer, unlike its chat and
 * appointment siblings.
 */
internal val budgetButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Presupuesto",
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
