/*
 * Private, stateless composables that supply the fixed Spanish text, icons and inner button rows
 * for a repair-appointment calendar screen. The RowScope extensions can only be called where a
 * RowScope receiver is in scope, such as a Material button's content lambda. There they emit an
 * icon, a horizontal spacer and a label that sit side by side. The plain functions emit a single
 * Icon, a single Text or a small Column, for slots such as a label, placeholder, title or icon
 * button. None of them take parameters, so each call site always looks the same.
 *
 * Around them stand the public parts: the upcoming-appointment banner, the month calendar with the
 * selected day's appointments, the calendar dialog and the booking dialog. The banner and the
 * panel take their appointments and actions as parameters, so the client's calendar and the
 * professional's calendar tab show the same parts; the dialogs read the view model's flows and
 * call its appointment methods. Dates are "yyyy-MM-dd" strings, as selectedCalendarDate and
 * dateDisplay hold them.
 */
package com.example.ui.calendar

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.local.AppointmentEntity
import com.example.data.model.UserRole
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy
import com.example.util.PlatformActionHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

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

private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/** Time slots offered when booking; the first hour is the appointment's start. */
private val bookingTimeSlots = listOf("09:00 - 11:00", "11:00 - 13:00", "13:00 - 15:00", "16:00 - 18:00", "18:00 - 20:00")

/** Statuses an appointment can be moved to from its card. */
private val appointmentStatuses = listOf("CONFIRMADA", "EN CAMINO", "COMPLETADA", "CANCELADA")

/**
 * The upcoming appointments that have not been hidden, each with its calendar, chat, call and hide
 * actions; with none, a "Programar" button books one. [viewerIsPro] picks whom the call dials:
 * the client for a professional, the professional for a client.
 */
@Composable
fun AppointmentRemindersBanner(
    reminders: List<AppointmentEntity>,
    viewerIsPro: Boolean,
    onOpenCalendar: (AppointmentEntity) -> Unit,
    onDismissReminder: (AppointmentEntity) -> Unit,
    onChat: (AppointmentEntity) -> Unit,
    onSchedule: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val visible = reminders.filterNot { it.isReminderDismissed }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (visible.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("No tienes visitas próximas.", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = onSchedule) { scheduleActionText() }
            }
        }
        visible.take(3).forEach { apt ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("appointment_reminder_${apt.id}"),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF0F9FF),
                border = BorderStroke(1.dp, Color(0xFFBAE6FD))
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("📅 ${apt.serviceTitle}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            Text(
                                "${apt.dateDisplay} • ${apt.timeSlot} • ${if (viewerIsPro) apt.clientName else apt.proName}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        IconButton(onClick = { onDismissReminder(apt) }) { hideNoticeIcon() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Button(onClick = { onOpenCalendar(apt) }, colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)) { viewInCalendarButtonContent() }
                        OutlinedButton(onClick = { onChat(apt) }) { chatOutlinedButtonContent() }
                        OutlinedButton(onClick = {
                            PlatformActionHelper.safeDialPhone(context, if (viewerIsPro) apt.clientPhone else apt.proPhone)
                        }) { callOutlinedButtonContent() }
                    }
                }
            }
        }
    }
}

/**
 * A month grid (days with appointments are marked) over the selected day's appointments, in the
 * date order that userAppointments keeps. Each appointment can change status, be deleted after a
 * confirmation, or reach the other side by WhatsApp, chat or phone.
 */
@Composable
fun RepairCalendarPanel(
    appointments: List<AppointmentEntity>,
    selectedDate: String,
    viewerIsPro: Boolean,
    onSelectDate: (String) -> Unit,
    onSchedule: () -> Unit,
    onStatusChange: (AppointmentEntity, String) -> Unit,
    onDelete: (AppointmentEntity) -> Unit,
    onChat: (AppointmentEntity) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val selected = remember(selectedDate) {
        Calendar.getInstance().apply { runCatching { dayFormat.parse(selectedDate) }.getOrNull()?.let { time = it } }
    }
    // The shown month starts at the selected day's month and moves with the arrows.
    var monthOffset by remember(selectedDate) { mutableIntStateOf(0) }
    val month = (selected.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, monthOffset) }
    val daysWithAppointments = appointments.map { it.dateDisplay }.toSet()
    var deleteTarget by remember { mutableStateOf<AppointmentEntity?>(null) }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { monthOffset-- }) { previousMonthIcon() }
            Text(
                SimpleDateFormat("MMMM yyyy", Locale("es", "ES")).format(month.time).replaceFirstChar { it.uppercase() },
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                color = SoluNavy
            )
            IconButton(onClick = { monthOffset++ }) { nextMonthIcon() }
        }
        Row {
            listOf("L", "M", "X", "J", "V", "S", "D").forEach {
                Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Monday-first weeks: Calendar counts Sunday as 1, so Monday lands in column 0.
        val leadingBlanks = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        val cells = List(leadingBlanks) { null } + (1..daysInMonth).map { day ->
            dayFormat.format((month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day) }.time)
        }
        cells.chunked(7).forEach { week ->
            Row {
                (0 until 7).forEach { index ->
                    val date = week.getOrNull(index)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(CircleShape)
                            .background(if (date == selectedDate) SoluNavy else Color.Transparent)
                            .then(if (date != null) Modifier.clickable { onSelectDate(date) }.testTag("calendar_day_$date") else Modifier),
                        contentAlignment = Alignment.Center
                    ) {
                        if (date != null) {
                            Text(
                                date.takeLast(2).trimStart('0') + if (date in daysWithAppointments) "•" else "",
                                color = if (date == selectedDate) Color.White else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }

        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(selectedDate, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Button(onClick = onSchedule, modifier = Modifier.testTag("btn_calendar_schedule"), colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)) {
                scheduleButtonContent()
            }
        }
        val dayAppointments = appointments.filter { it.dateDisplay == selectedDate }
        if (dayAppointments.isEmpty()) emptyAppointmentsContent()
        dayAppointments.forEach { apt ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("appointment_${apt.id}"), shape = RoundedCornerShape(10.dp)) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(apt.serviceTitle, fontWeight = FontWeight.Bold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                scheduleIcon()
                                Text(" ${apt.timeSlot} • ${if (viewerIsPro) apt.clientName else apt.proName}", style = MaterialTheme.typography.bodySmall)
                            }
                            if (apt.clientAddress.isNotBlank()) Text("📍 ${apt.clientAddress}", style = MaterialTheme.typography.bodySmall)
                            if (apt.notes.isNotBlank()) Text(apt.notes, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        IconButton(onClick = { deleteTarget = apt }) { deleteAppointmentIcon() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        appointmentStatuses.forEach { status ->
                            FilterChip(selected = apt.status == status, onClick = { onStatusChange(apt, status) }, label = { Text(status, fontSize = 10.sp) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        OutlinedButton(onClick = {
                            PlatformActionHelper.shareViaWhatsApp(
                                context,
                                "Cita de reparación: ${apt.serviceTitle} el ${apt.dateDisplay} (${apt.timeSlot}) en ${apt.clientAddress}."
                            )
                        }) { whatsAppButtonContent() }
                        OutlinedButton(onClick = { onChat(apt) }) { chatButtonContent() }
                        OutlinedButton(onClick = {
                            PlatformActionHelper.safeDialPhone(context, if (viewerIsPro) apt.clientPhone else apt.proPhone)
                        }) { callButtonContent() }
                    }
                }
            }
        }
    }

    deleteTarget?.let { apt ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { deleteConfirmationTitle() },
            text = { Text("${apt.serviceTitle} • ${apt.dateDisplay} ${apt.timeSlot}") },
            confirmButton = {
                Button(
                    onClick = { onDelete(apt); deleteTarget = null },
                    modifier = Modifier.testTag("btn_confirm_delete_appointment"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { deleteButtonText() }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { backButtonText() } }
        )
    }
}

/**
 * The signed-in user's appointments in the calendar panel (showCalendarDialog).
 */
@Composable
fun RepairCalendarDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val appointments by viewModel.userAppointments.collectAsState()
    val selectedDate by viewModel.selectedCalendarDate.collectAsState()
    val role by viewModel.currentRole.collectAsState()
    val viewerIsPro = role == UserRole.B2B_PRO
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxWidth(0.95f).testTag("repair_calendar_dialog"), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(14.dp).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("menu_calendar"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { closeIcon() }
                }
                RepairCalendarPanel(
                    appointments = appointments,
                    selectedDate = selectedDate,
                    viewerIsPro = viewerIsPro,
                    onSelectDate = { viewModel.setSelectedCalendarDate(it) },
                    onSchedule = { viewModel.openBookAppointmentDialog() },
                    onStatusChange = { apt, status -> viewModel.updateAppointmentStatus(apt.id, status) },
                    onDelete = { viewModel.deleteAppointment(it.id) },
                    onChat = { apt ->
                        viewModel.openDirectChat(apt.proId, apt.proName, apt.category, clientName = apt.clientName, requestId = apt.requestId, requestTitle = apt.serviceTitle)
                        if (viewerIsPro) viewModel.setChatSenderPerspective("PRO") else viewModel.setB2cTab(3)
                        onDismiss()
                    }
                )
            }
        }
    }
}

/**
 * Books a visit (showBookAppointmentDialog) with the professional and request the dialog was
 * opened for. A client without a target professional picks one; a professional books for
 * themselves. The day is the calendar's selected day.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookAppointmentDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val account by viewModel.currentAccount.collectAsState()
    val role by viewModel.currentRole.collectAsState()
    val targetPro by viewModel.appointmentTargetPro.collectAsState()
    val targetRequest by viewModel.appointmentTargetRequest.collectAsState()
    val professionals by viewModel.allProfessionals.collectAsState()
    val selectedDate by viewModel.selectedCalendarDate.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()
    val viewerIsPro = role == UserRole.B2B_PRO

    var chosenPro by remember(targetPro) { mutableStateOf(targetPro) }
    var reason by remember(targetRequest) { mutableStateOf(targetRequest?.title.orEmpty()) }
    var address by remember(targetRequest) { mutableStateOf(targetRequest?.address.orEmpty()) }
    var clientName by remember { mutableStateOf(targetRequest?.clientName ?: if (viewerIsPro) "" else account?.name.orEmpty()) }
    var phone by remember { mutableStateOf(if (viewerIsPro) "" else account?.phone.orEmpty()) }
    var notes by remember { mutableStateOf("") }
    var timeSlot by remember { mutableStateOf(bookingTimeSlots.first()) }
    var date by remember { mutableStateOf(selectedDate) }
    // The next two weeks, from today, to pick the day from.
    val nextDays = remember {
        (0 until 14).map { dayFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, it) }.time) }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxWidth(0.95f).testTag("book_appointment_dialog"), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(14.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Agendar visita técnica", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { closeDialogIcon() }
                }
                if (isDemoMode) {
                    OutlinedButton(onClick = {
                        reason = "Revisión de caldera y purgado de radiadores"
                        address = "Calle Mayor 42, 3ºB, Madrid"
                        if (clientName.isBlank()) clientName = "Cliente Piloto"
                        if (phone.isBlank()) phone = "+34 612 345 678"
                        notes = "Piso con ascensor, timbre marcado Martínez."
                    }, modifier = Modifier.fillMaxWidth()) { loadSampleAppointmentText() }
                }
                if (!viewerIsPro) {
                    Text("Profesional: ${chosenPro?.name ?: "elige uno"}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    if (targetPro == null) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            professionals.take(8).forEach { pro ->
                                FilterChip(selected = chosenPro?.id == pro.id, onClick = { chosenPro = pro }, label = { Text(pro.name) })
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = reason, onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_appointment_reason"),
                    label = { reasonLabel() }, leadingIcon = { handymanIcon() }, singleLine = true
                )
                Text("Día", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (listOf(date) + nextDays).distinct().forEach { day ->
                        FilterChip(selected = date == day, onClick = { date = day }, label = { Text(day.substring(5)) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    bookingTimeSlots.forEach { slot ->
                        FilterChip(selected = timeSlot == slot, onClick = { timeSlot = slot }, label = { Text(slot) }, leadingIcon = { scheduleIcon() })
                    }
                }
                OutlinedTextField(
                    value = address, onValueChange = { address = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { addressLabel() }, leadingIcon = { locationIcon() }, singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = clientName, onValueChange = { clientName = it }, modifier = Modifier.weight(1f), label = { clientNameLabel() }, singleLine = true)
                    OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.weight(1f), label = { phoneLabel() }, singleLine = true)
                }
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { technicalNotesLabel() }, placeholder = { technicalNotesPlaceholder() }
                )
                Button(
                    onClick = {
                        // A client books with a professional, a professional with themselves.
                        val proId = if (viewerIsPro) account?.id.orEmpty() else chosenPro?.id
                        if (proId.isNullOrBlank()) {
                            Toast.makeText(context, "Elige el profesional de la visita.", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val startHour = timeSlot.substringBefore(":").toInt()
                        val start = Calendar.getInstance().apply {
                            time = dayFormat.parse(date) ?: time
                            set(Calendar.HOUR_OF_DAY, startHour)
                            set(Calendar.MINUTE, 0)
                        }.timeInMillis
                        viewModel.scheduleNewAppointment(
                            requestId = targetRequest?.id,
                            serviceTitle = reason.ifBlank { "Visita técnica" },
                            category = targetRequest?.category ?: chosenPro?.category ?: account?.category ?: "plumbing",
                            clientName = clientName,
                            clientEmail = if (viewerIsPro) "" else account?.email.orEmpty(),
                            clientPhone = if (viewerIsPro) phone else phone.ifBlank { account?.phone.orEmpty() },
                            clientAddress = address,
                            proId = proId,
                            proName = if (viewerIsPro) account?.name.orEmpty() else chosenPro?.name.orEmpty(),
                            proPhone = if (viewerIsPro) account?.phone.orEmpty() else chosenPro?.phone.orEmpty(),
                            appointmentDate = start,
                            dateDisplay = date,
                            timeSlot = timeSlot,
                            notes = notes
                        ) { apt -> Toast.makeText(context, "📅 Cita marcada el ${apt.dateDisplay} (${apt.timeSlot}).", Toast.LENGTH_SHORT).show() }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("btn_confirm_appointment"),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)
                ) { confirmButtonContent() }
            }
        }
    }
}
