/*
 * Holds fixed pieces of composable content as lambda values in one object, so each block is built
 * once and shared wherever it is passed as a slot, such as a card body, button label, badge or
 * icon. Most blocks stand alone, but two build on others. The card in noProsFoundCard takes
 * noProsFoundContent as its content. The banner row in sosBannerContent nests a Surface whose
 * content is urgentBadgeLabel. None of them captures parameters or state, so they differ between
 * screens only in theme colours and the strings tr returns. The receiver types (ColumnScope,
 * RowScope, LazyItemScope) decide which layout slots each lambda fits.
 */
package com.example.ui.b2c

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

/**
 * Every member is a val that Kotlin sets once, when the object is first used, so each
 * recomposition gets the same lambda instance back.
 */
object B2CHomeScreenSlots {

    /**
     * The label comes from key filter_all. Because softWrap is false and maxLines is 1, a narrow
     * slot clips the text rather than making it taller.
     */
    internal val allCategoriesChipLabel: @Composable () -> Unit = {
        Text(tr("filter_all"), softWrap = false, maxLines = 1)
    }

    /**
     * No style is passed, so the text takes whatever LocalTextStyle the host slot provides.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(tr("search_pros_placeholder"))
    }

    /**
     * A fixed tint overrides the host's content colour. The description comes from key nav_explore
     * and is read by screen readers.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = tr("nav_explore"), tint = SoluNavy)
    }

    /**
     * No tint is given, so Icon uses the LocalContentColor of the slot it lands in.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = tr("close"))
    }

    /**
     * The description is null, so accessibility services treat this 16 dp icon as decoration and
     * skip it.
     */
    internal val premiumBadgeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = SoluBlue
        )
    }

    /**
     * The description is a fixed Spanish literal rather than a tr key, so it does not follow the
     * locale the way the other labels do.
     */
    internal val postalZoneIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.LocationOn,
            contentDescription = "Zona postal activa",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF059669)
        )
    }

    // Empty-state card content shown when no professionals match
    internal val noProsFoundContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The column stacks its children in this order: icon, 8 dp gap, bold title, 4 dp gap,
            // body text. All of them are centred horizontally by the column's alignment.
            Icon(
                Icons.Default.FilterAlt,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.outline
            )
            Spacer(Modifier.height(8.dp))
            Text(
                tr("no_pros_found"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(4.dp))
            // The body text is a literal, not a tr key, so it reads the same in every locale,
            // while the title above it is localized.
            Text(
                "A\u00fan no hay profesionales registrados. Puedes publicar una solicitud o registrar una cuenta profesional.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * This wraps noProsFoundContent in a full-width card. The card has 16 dp of outer padding and
     * the inner column adds 28 dp, so content sits 16 + 28 = 44 dp from the item edge. The
     * container uses surfaceVariant at half alpha, and the LazyItemScope receiver fits it to a
     * lazy list item.
     */
    internal val noProsFoundCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ),
            content = noProsFoundContent
        )
    }

    /**
     * SpaceBetween pushes the icon-and-label group to the start and the arrow to the end, with 12
     * dp of horizontal padding at both ends.
     */
    internal val radarBannerContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF38BDF8)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    tr("hero_open_radar"),
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            // The AutoMirrored arrow flips direction in right-to-left layouts. It shares the tint
            // of the location icon.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            )
        }
    }

    /**
     * A fixed 9 sp size and Black weight override the defaults of labelSmall. sosBannerContent
     * shows this text inside a red rounded Surface, and the 6 by 2 dp padding here sets the size
     * of that badge.
     */
    internal val urgentBadgeLabel: @Composable () -> Unit = {
        Text(
            tr("badge_urgent"),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )
        )
    }

    /**
     * The left group gets weight 1f. Row measures the unweighted badge first, and the group then
     * takes all the remaining width, so long translated text shrinks or wraps while the badge
     * keeps its natural size.
     */
    internal val sosBannerContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFF87171)
                )
                Spacer(Modifier.width(8.dp))
                // The title and subtitle stack vertically. The subtitle overrides the font size of
                // labelSmall with 10 sp.
                Column {
                    Text(
                        tr("hero_sos_title"),
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Black
                        )
                    )
                    Text(
                        tr("hero_sos_subtitle"),
                        color = Color(0xFFFECACA),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                    )
                }
            }
            // The Surface gives the badge its 6 dp rounded corners and its red fill. Its content
            // is urgentBadgeLabel.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFFDC2626),
                content = urgentBadgeLabel
            )
        }
    }

    /**
     * Because softWrap is false and overflow is Ellipsis, a long translation ends in an ellipsis
     * on one line, and the button height stays the same.
     */
    internal val postRequestButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            tr("btn_post_request"),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }

    /**
     * This block places an icon, a 4 dp gap and a label in the host row. The label cuts off with
     * an ellipsis in the same way as postRequestButtonContent, so a long translation cannot push the icon
     * out.
     */
    internal val solubotButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFFBBF24)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            tr("nav_solubot"),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }

    /**
     * The text is a fixed Spanish literal that ends in an arrow character. The icon and the text
     * both use SoluNavy.
     */
    internal val viewProfileLinkContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SoluNavy
            )
            Spacer(Modifier.width(5.dp))
            Text(
                "Ver perfil p\u00fablico, datos y Antes/Despu\u00e9s \u2192",
                color = SoluNavy,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
    }

    /**
     * The description and label are literals, not tr keys. No overflow is set, so with softWrap
     * false a label that does not fit is clipped instead of ending in an ellipsis.
     */
    internal val chatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Chat,
            contentDescription = "Chatear",
            modifier = Modifier.size(16.dp),
            tint = SoluNavy
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Chat",
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * The same single-line setup as the chat label, except that overflow is Ellipsis, so a cut-off
     * label ends in an ellipsis.
     */
    internal val requestQuoteButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Pedir Presupuesto",
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * This is the only block that passes fontSize (11 sp) straight to Text instead of through a
     * copied typography style. No maxLines is set, so the text can wrap onto a second line.
     */
    internal val scheduleReviewButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Programar Revisi\u00f3n",
            color = SoluNavy,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
