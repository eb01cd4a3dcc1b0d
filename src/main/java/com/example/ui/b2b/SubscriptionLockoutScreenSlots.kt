/*
 * Holds fixed pieces of UI for a subscription lockout screen as composable lambdas kept in object
 * fields, so each is created once and the same instance is reused on every recomposition. Most are
 * plain text labels, sample values or leading icons with no parameters. Three take a RowScope
 * receiver, so they fit row-scoped content slots such as a button's content. None reads or holds
 * state, so they can be called in any order.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SoluBlue

/**
 * Fields are set once, on first access to the object; each holds a lambda, so nothing is drawn
 * until a composable calls it.
 */
object SubscriptionLockoutScreenSlots {
    val lambda1494963640: @Composable () -> Unit = @Composable {
        Text(text = "4545 0101 2020 3030") // Tenemos una tarjeta demo.
    }
    /**
     * The RowScope receiver only matches the slot type; the body uses no row-specific modifiers.
     */
    val lambda1592394956: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "✨ Cargar tarjeta de ejemplo (Demo)", color = SoluBlue, fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center) // Tenemos el botón de carga de demo.
    }
    val lambda1416367185: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "🧪 Pago Rápido de Prueba (Renovar 1 Mes)", fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center) // Tenemos el botón de pago rápido de demo.
    }
    val lambda1768215768: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cerrar Sesión / Ir al Área de Cliente", fontSize = 12.sp, textAlign = TextAlign.Center) // Tenemos la opción de salir.
    }
    /**
     * The long message wraps, so it is centered with 12 dp padding and an 18 sp line height to
     * keep wrapped lines evenly spaced. The color is a fixed packed ARGB value, not a theme color,
     * so it does not change with the theme.
     */
    val lambda123375450: @Composable () -> Unit = @Composable {
        Text(text = "El período de facturación o el período de prueba de 1 mes gratuito ha vencido. Para continuar recibiendo solicitudes, enviar presupuestos y usar el chat con clientes, abona la cuota mensual correspondiente.", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, color = Color(4286067983), textAlign = TextAlign.Center, lineHeight = 18.sp) // Tenemos la descripción del bloqueo de suscripción.
    }
    val lambda856031751: @Composable () -> Unit = @Composable {
        Text(text = "Número de Tarjeta Bancaria *") // Tenemos el formulario de número de la tarjeta.
    }
    val lambda902306510: @Composable () -> Unit = @Composable {
        // A null contentDescription makes accessibility services skip the icon, which suits an
        // icon that only decorates a labelled field.
        Icon(imageVector = Icons.Default.Person, contentDescription = null) // Tenemos un ícono de persona visible en el campo.
    }
    val lambda594760400: @Composable () -> Unit = @Composable {
        Text(text = "Titular de la Tarjeta *") // Tenemos el formulario nombre del titular.
    }
    val lambda449008265: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.CreditCard, contentDescription = null) // Tenemos un ícono de tarjeta de crédito visible en el campo.
    }
    val lambda1847736739: @Composable () -> Unit = @Composable {
        // One line with an ellipsis keeps the label from wrapping when the field is narrow.
        Text(text = "Caducidad (MM/AA) *", maxLines = 1, overflow = TextOverflow.Ellipsis) // Tenemos el formulario de vencimiento de la tarjeta.
    }
    val lambda895576028: @Composable () -> Unit = @Composable {
        // A fixed literal, so it shows the same text every time it is drawn.
        Text(text = "12/28") // Tenemos un indicador del vencimiento en el formulario disponible.
    }
    val lambda985283316: @Composable () -> Unit = @Composable {
        Text(text = "CVC *", maxLines = 1, overflow = TextOverflow.Ellipsis) // Tenemos el formulario de CVC de la tarjeta.
    }
    val lambda198932659: @Composable () -> Unit = @Composable {
        Text(text = "123") // Tenemos un indicador del número CVC en el formulario disponible.
    }
}
