/*
 * Holds reusable Compose fragments for a Spanish-language cybersecurity dialog: a title with an
 * encryption badge, icons, button contents, spacers and text hints. Each is a private top-level
 * property whose getter returns a composable lambda, so it can be passed straight into a slot
 * instead of an inline lambda. The receiver type on each lambda sets where it fits: FlowRowScope
 * for the title, RowScope for button-style content, LazyItemScope for lazy-list items and no
 * receiver for plain slots.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Needs a FlowRowScope receiver because Modifier.align(Alignment.CenterVertically) is only
 * available there; it keeps the title and the badge centred on one line while they sit side by
 * side. The badge surface takes cifradoLabel as its content.
 */
private val centroTitle: @Composable FlowRowScope.() -> Unit
    get() = {
        Text(
            text = "Centro de Ciberseguridad",
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            ),
            modifier = Modifier.align(Alignment.CenterVertically),
            color = MaterialTheme.colorScheme.onSurface
        )
        Surface(
            modifier = Modifier.align(Alignment.CenterVertically),
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFFDCFCE7),
            content = cifradoLabel
        )
    }

/**
 * The badge text sets its colour inside the copied style, not through the color parameter.
 * softWrap false and maxLines 1 keep the word on one line even when the row is narrow.
 */
private val cifradoLabel: @Composable () -> Unit
    get() = {
        Text(
            "CIFRADO",
            style = MaterialTheme.typography.labelSmall.copy(
                color = Color(0xFF166534),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            ),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            softWrap = false,
            maxLines = 1
        )
    }

/**
 * This is the only icon here with a content description besides the copy icon. Both are meant to
 * stand without a text label, so screen readers need the description.
 */
private val closeIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

/**
 * Decorative icons pass a null description and size 16.dp, so they stay quiet for accessibility
 * next to their own text.
 */
private val verifiedUserIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.VerifiedUser, contentDescription = null, modifier = Modifier.size(16.dp))
    }

private val lockIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
    }

private val historyIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp))
    }

/**
 * The RowScope receiver matches the content slot of Material3 buttons. The 14.dp icon and 4.dp gap
 * are a smaller pairing than the 16.dp icons used on the encrypt and decrypt buttons.
 */
private val rescanButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Re-Escanear", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

/**
 * LazyItemScope lets this be passed as the content of a lazy-list item to add vertical space
 * between sections.
 */
private val lazySpacer16: @Composable LazyItemScope.() -> Unit
    get() = {
        Spacer(modifier = Modifier.height(16.dp))
    }

/**
 * No receiver and no style, so it picks up whatever text style the slot it fills gives it.
 */
private val inspectionTestText: @Composable () -> Unit
    get() = {
        Text("Texto de prueba para inspección")
    }

/**
 * The three test button labels share colour, size and centring. A change to one should be copied
 * to the others, or the buttons will look uneven.
 */
private val consultaTestButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Prueba Consulta",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

private val codigoTestButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Prueba Código",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

private val textoSeguroButtonText: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Texto Seguro",
            color = Color(0xFF334155),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

/**
 * The label uses the bold labelSmall style, not a fixed font size, so it follows the theme.
 */
private val analyzeButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Analizar y Limpiar Texto", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
    }

private val plainTextPlaceholder: @Composable () -> Unit
    get() = {
        Text("Texto claro a proteger")
    }

private val encryptButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Cifrar Texto", fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

private val decryptButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Descifrar", fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

/**
 * Icon-only, so it carries the "Copiar" description.
 */
private val copyIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.ContentCopy, contentDescription = "Copiar", modifier = Modifier.size(16.dp))
    }

/**
 * A taller gap than lazySpacer16.
 */
private val lazySpacer20: @Composable LazyItemScope.() -> Unit
    get() = {
        Spacer(modifier = Modifier.height(20.dp))
    }

/**
 * Uses the smallest text here, at 10.sp and not bold.
 */
private val clearButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Limpiar", fontSize = 10.sp)
    }
