/*
 * Private, stateless composables that supply the fixed Spanish text, icons and inner button rows
 * for a repair-appointment calendar screen. The RowScope extensions can only be called where a
 * RowScope receiver is in scope, such as a Material button's content lambda. There they emit an
 * icon, a horizontal spacer and a label that sit side by side. The plain functions emit a single
 * Icon, a single Text or a small Column, for slots such as a label, placeholder, title or icon
 * button. None of them take parameters, so each call site always looks the same.
 */
package com.example.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import com.example.ui.theme.SoluNavy

/**
 * The content description lets screen readers announce this icon-only action. The size and tint
 * are fixed here rather than taken from the theme.
 */
@Composable
private fun hideNoticeIcon() {
    Icon(Icons.Filled.Close, "Ocultar aviso", modifier = Modifier.size(18.dp), tint = Color(0xFF64748B))
}

@Composable
private fun RowScope.viewInCalendarButtonContent() {
    // The description is null because the Text beside it already names the action, so a screen
    // reader does not read it twice.
    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Ver en Calendario", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun RowScope.chatOutlinedButtonContent() {
    // The icon is 15dp here, while the chat and call rows further down use 14dp. Those pairs
    // differ only in icon size and label, so edit the matching one as well.
    Icon(Icons.Filled.Chat, null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(4.dp))
    // With softWrap off and maxLines 1, a narrow button cuts the label off instead of wrapping it
    // and growing taller.
    Text("Chatear", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun RowScope.callOutlinedButtonContent() {
    Icon(Icons.Filled.Call, null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(4.dp))
    Text("Llamar", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun previousMonthIcon() {
    // AutoMirrored icons flip in right-to-left layouts, so this arrow still points toward the
    // earlier month.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Mes anterior", tint = SoluNavy)
}

@Composable
private fun nextMonthIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Mes siguiente", tint = SoluNavy)
}

@Composable
private fun deleteAppointmentIcon() {
    // This tint is a fixed color that stays the same whatever the theme, as with the other
    // hard-coded Color values in this file.
    Icon(Icons.Filled.Delete, "Eliminar cita", modifier = Modifier.size(18.dp), tint = Color(0xFFEF4444))
}

@Composable
private fun RowScope.whatsAppButtonContent() {
    // The Share icon is paired with the WhatsApp label. Its single-line settings match the other
    // compact action rows.
    Icon(Icons.Filled.Share, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp))
    Text("WhatsApp", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun RowScope.chatButtonContent() {
    Icon(Icons.Filled.Chat, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp))
    Text("Chat", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun RowScope.callButtonContent() {
    Icon(Icons.Filled.Call, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp))
    Text("Llamar", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun deleteConfirmationTitle() {
    // No style is given, so the text takes whatever LocalTextStyle the enclosing slot provides,
    // for example a dialog title.
    Text("¿Eliminar Cita de Reparación?")
}

@Composable
private fun RowScope.deleteButtonText() {
    // The RowScope receiver limits this plain Text to row contexts such as a button's content,
    // although it uses nothing from the scope.
    Text("Eliminar")
}

@Composable
private fun RowScope.backButtonText() {
    Text("Volver")
}

@Composable
private fun closeIcon() {
    // This function and closeDialogIcon render the same icon and description.
    Icon(Icons.Filled.Close, "Cerrar")
}

@Composable
private fun RowScope.loadSampleAppointmentText() {
    // Centered alignment only matters if the label wraps. Since maxLines is not set, it may take
    // more than one line.
    Text("✨ Cargar ejemplo de cita", color = SoluNavy, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

@Composable
private fun reasonLabel() {
    Text("Motivo / Avería a reparar")
}

@Composable
private fun handymanIcon() {
    Icon(Icons.Filled.Handyman, null, tint = SoluNavy)
}

@Composable
private fun scheduleIcon() {
    Icon(Icons.Filled.Schedule, null, modifier = Modifier.size(14.dp))
}

@Composable
private fun addressLabel() {
    Text("Dirección de la reparación")
}

@Composable
private fun locationIcon() {
    Icon(Icons.Filled.LocationOn, null, tint = SoluNavy)
}

@Composable
private fun clientNameLabel() {
    // The ellipsis with one line keeps a long label from wrapping inside a narrow text field.
    Text("Nombre del cliente", overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
private fun phoneLabel() {
    Text("Teléfono", overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
private fun technicalNotesLabel() {
    Text("Notas técnicas / Instrucciones de acceso")
}

@Composable
private fun technicalNotesPlaceholder() {
    Text("Ej. Piso con ascensor, timbre marcado Martínez.")
}

@Composable
private fun RowScope.confirmButtonContent() {
    Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
    // This label is long and has no line limit, so it can wrap. textAlign Center keeps the wrapped
    // lines centered under the check icon.
    Text("Confirmar y Marcar Cita en Calendario", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

@Composable
private fun closeDialogIcon() {
    Icon(Icons.Filled.Close, "Cerrar")
}

@Composable
private fun RowScope.scheduleButtonContent() {
    Icon(Icons.Filled.Add, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp))
    Text("Agendar", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun emptyAppointmentsContent() {
    // CenterHorizontally centers each child in the column, while TextAlign.Center on the texts
    // centers the lines inside each wrapped paragraph.
    Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(36.dp), tint = Color(0xFF94A3B8))
        Spacer(Modifier.height(6.dp))
        Text("No hay citas marcadas para esta fecha", color = Color(0xFF64748B), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
        Spacer(Modifier.height(4.dp))
        // This hint names the '+ Agendar' action that scheduleButtonContent draws with an Add icon
        // and the "Agendar" label. Keep the two in step if either changes.
        Text("Pulsa '+ Agendar' para marcar una nueva visita técnica o reparación.", color = Color(0xFF94A3B8), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun RowScope.scheduleActionText() {
    // It uses a fixed 11sp size and bold weight instead of a typography style, so it does not
    // follow theme type changes.
    Text("Programar", fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
}
