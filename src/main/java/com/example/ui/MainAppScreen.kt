/*
 * Holds top-level composable lambdas that serve as ready-made slot contents for menu items,
 * badges, bottom-navigation entries and a request button. Each one is a val holding a single
 * lambda, so every caller shares the same instance instead of building a new lambda on each
 * recomposition. Some are built from others: sosMenuRow and cybersecurityRow each place a
 * badge-label lambda inside a Surface. The lambda's receiver (none, BoxScope or RowScope) decides
 * which Compose slot parameters it can be passed to. The Alt set repeats the navigation entries
 * with different label sizing.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.localization.tr

// ========================================================================================
// SUBCOMPONENTES Y HELPERS MODULARIZADOS
// ========================================================================================

internal val topZeroCommissionLabel: @Composable () -> Unit = {
    Text(
        text = tr("top_zero_commission"),
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp, fontWeight = FontWeight.ExtraBold),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/**
 * Declared with a BoxScope receiver, so it fits only slots whose content lambda takes BoxScope;
 * the body itself uses no BoxScope member. The 22.dp size overrides the icon's default size, and
 * the fixed Spanish contentDescription is what accessibility services read.
 */
internal val moreOptionsBadge: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "Opciones y Herramientas (Modo Oscuro, Idioma, Calendario, Alertas, Colores)",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * The color is fixed in the style copy rather than taken from colorScheme, so it stays the same
 * whatever theme is active. maxLines = 1 keeps the badge on a single line.
 */
internal val upcomingBadgeLabel: @Composable () -> Unit = {
    Text(
        text = tr("badge_upcoming"),
        style = MaterialTheme.typography.labelSmall.copy(color = Color(0xFFDC2626), fontWeight = FontWeight.Bold),
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Unlike upcomingBadgeLabel it sets no maxLines, so a long text can wrap inside its Surface. It is
 * the content passed to the Surface in sosMenuRow.
 */
internal val urgentBadgeLabel: @Composable () -> Unit = {
    Text(
        text = tr("badge_urgent"),
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp, color = Color(0xFFDC2626), fontWeight = FontWeight.Black),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/**
 * fillMaxWidth is needed for SpaceBetween to push the badge to the far end of the menu row.
 */
internal val sosMenuRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        // weight(1f) gives this Text all width left after the badge is measured, so the badge
        // keeps its own size and a long label shrinks instead of pushing the badge out. The 8.dp
        // end padding keeps a gap between them. weight is a RowScope member, so this Text can only
        // sit directly in a Row.
        Text(tr("menu_sos"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, color = Color(0xFFDC2626)), modifier = Modifier.weight(1f).padding(end = 8.dp))
        // Surface's content parameter takes a plain @Composable () -> Unit, which is why
        // urgentBadgeLabel has no receiver. The 4.dp rounded shape and fill color form the badge
        // background behind the padded text.
        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFEE2E2), content = urgentBadgeLabel)
    }
}

/**
 * contentDescription is null, so accessibility services treat the icon as decorative and rely on
 * the menu text next to it.
 */
internal val warningIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFDC2626))
}

internal val forumIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Forum, contentDescription = null, tint = Color(0xFF0284C7))
}

/**
 * Tinted from colorScheme.primary, so unlike the fixed-color icons it follows the active color
 * scheme.
 */
internal val translateIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Translate, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

internal val colorsMenuText: @Composable () -> Unit = {
    Text(tr("menu_colors"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

internal val paletteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Palette, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

internal val privacyMenuText: @Composable () -> Unit = {
    Text(tr("menu_privacy"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

/**
 * onSurfaceVariant gives this icon a different theme tint from the primary-tinted menu icons.
 */
internal val privacyTipIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PrivacyTip, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Uses a fixed literal passed straight to Text rather than a tr key, as do apkUpdatesText,
 * bankAccountText and installTextButtonContent.
 */
internal val shareAppText: @Composable () -> Unit = {
    Text("Compartir App (QR Descarga)", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

internal val qrCodeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCode2, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

internal val apkUpdatesText: @Composable () -> Unit = {
    Text("Actualizaciones App (APK)", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

internal val systemUpdateIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

/**
 * Has the same layout as sosMenuRow, with the secure badge at the end. It reads secureBadgeLabel,
 * which is declared further down, only when the lambda runs during composition, not when this
 * property is initialized, so the declaration order does not matter.
 */
internal val cybersecurityRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        Text(tr("menu_cybersecurity"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), modifier = Modifier.weight(1f).padding(end = 8.dp))
        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFDCFCE7), content = secureBadgeLabel)
    }
}

/**
 * Matches urgentBadgeLabel in size, weight and padding, differing only in key and fixed color.
 */
internal val secureBadgeLabel: @Composable () -> Unit = {
    Text(
        text = tr("badge_secure"),
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp, color = Color(0xFF15803D), fontWeight = FontWeight.Black),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

internal val securityIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Security, contentDescription = null, tint = Color(0xFF0284C7))
}

internal val offlineMenuText: @Composable () -> Unit = {
    Text(tr("menu_offline"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

internal val cloudOffIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CloudOff, contentDescription = null, tint = Color(0xFFD97706))
}

internal val bankAccountText: @Composable () -> Unit = {
    Text("Cuenta Bancaria Domiciliación", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
}

internal val accountBalanceIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AccountBalance, contentDescription = null, tint = Color(0xFF047857))
}

internal val logoutText: @Composable () -> Unit = {
    Text(tr("menu_logout"), style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFFDC2626), fontWeight = FontWeight.Bold))
}

/**
 * Unlike the other menu icons it carries a contentDescription, built from the same tr key as
 * logoutText, so accessibility services announce it.
 */
internal val logoutIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = tr("menu_logout"), tint = Color(0xFFDC2626))
}

/**
 * The RowScope receiver matches content slots such as Material3 Button and TextButton, which lay
 * their content out in a Row.
 */
internal val installTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Instalar", fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
}

/**
 * At 18.dp it is smaller than the default icon size. Its fixed description is what accessibility
 * services read for this close action.
 */
internal val hideIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Ocultar", modifier = Modifier.size(18.dp))
}

/**
 * Each navigation entry below uses its tr key for both contentDescription and label, so the icon
 * and its label carry the same words.
 */
internal val exploreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = tr("nav_explore"))
}

/**
 * The 10.5.sp size is set on all five labels in this set. maxLines = 1 with Ellipsis cuts a long
 * label to one line ending in an ellipsis, so the item does not grow taller.
 */
internal val exploreLabel: @Composable () -> Unit = {
    Text(tr("nav_explore"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 10.5.sp)
}

internal val radarIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Radar, contentDescription = tr("nav_radar"))
}

internal val radarLabel: @Composable () -> Unit = {
    Text(tr("nav_radar"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 10.5.sp)
}

internal val quotesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ReceiptLong, contentDescription = tr("nav_quotes"))
}

internal val quotesLabel: @Composable () -> Unit = {
    Text(tr("nav_quotes"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 10.5.sp)
}

/**
 * Unlike the other navigation icons it takes a BoxScope receiver, so it can be passed only where a
 * Box-scoped slot is expected.
 */
internal val messagesIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Chat, contentDescription = tr("nav_messages"))
}

internal val messagesLabel: @Composable () -> Unit = {
    Text(tr("nav_messages"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 10.5.sp)
}

internal val solubotIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AutoAwesome, contentDescription = tr("nav_solubot"))
}

internal val solubotLabel: @Composable () -> Unit = {
    Text(tr("nav_solubot"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 10.5.sp)
}

internal val postRequestRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(horizontal = 16.dp)) {
        Icon(Icons.Default.Add, contentDescription = tr("btn_post_request"))
        // Places a 6.dp gap between the icon and the text.
        Spacer(Modifier.width(6.dp))
        Text(tr("btn_post_request"), fontWeight = FontWeight.Bold)
    }
}

/**
 * Icons in the Alt set match those above. The Alt labels drop the 10.5.sp size and take their font
 * size from the surrounding text style.
 */
internal val exploreIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = tr("nav_explore"))
}

internal val exploreLabelAlt: @Composable () -> Unit = {
    Text(tr("nav_explore"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

internal val radarIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.Radar, contentDescription = tr("nav_radar"))
}

internal val radarLabelAlt: @Composable () -> Unit = {
    Text(tr("nav_radar"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

internal val quotesIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.ReceiptLong, contentDescription = tr("nav_quotes"))
}

/**
 * It is the only Alt label with an explicit size, so it can render at a different size from its
 * Alt siblings.
 */
internal val quotesLabelAlt: @Composable () -> Unit = {
    Text(tr("nav_quotes"), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 11.sp)
}

/**
 * Keeps the BoxScope receiver of messagesIcon, so either one can fill the same slot.
 */
internal val messagesIconAlt: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Chat, contentDescription = tr("nav_messages"))
}

internal val messagesLabelAlt: @Composable () -> Unit = {
    Text(tr("nav_messages"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

internal val solubotIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.AutoAwesome, contentDescription = tr("nav_solubot"))
}

internal val solubotLabelAlt: @Composable () -> Unit = {
    Text(tr("nav_solubot"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}
