/*
 * Two professional tabs built from the parts the client's screens share. The calendar tab shows
 * the professional's upcoming visits and the month calendar with the day's appointments, each with
 * its status, deletion and chat with the client, and books new visits; it needs a plan with the
 * calendar. The reviews tab lists what clients wrote about this professional, with the average.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.AppointmentEntity
import com.example.data.model.PlanFeature
import com.example.ui.MainViewModel
import com.example.ui.TimestampDescendingComparator
import com.example.ui.calendar.AppointmentRemindersBanner
import com.example.ui.calendar.RepairCalendarPanel
import com.example.ui.components.ReviewsList
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy

/**
 * Three view-model flows drive this tab, and it recomposes whenever any of them emits. The
 * reminders banner and the calendar panel share one date state, because both write
 * selectedCalendarDate, which comes back into the panel as selectedDate. They also share the same
 * openChat handler and open the same booking dialog.
 */
@Composable
fun B2BCalendarTab(viewModel: MainViewModel) {
    val appointments by viewModel.userAppointments.collectAsState()
    val reminders by viewModel.approachingReminders.collectAsState()
    val selectedDate by viewModel.selectedCalendarDate.collectAsState()
    // The conversation opens in the professional area, on the professional's side.
    val openChat = { apt: AppointmentEntity ->
        viewModel.openDirectChat(apt.proId, apt.proName, apt.category, clientName = apt.clientName, requestId = apt.requestId, requestTitle = apt.serviceTitle)
        viewModel.setChatSenderPerspective("PRO")
    }

    ProFeatureGate(viewModel, PlanFeature.CALENDAR) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(tr("b2b_tab_calendar"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SoluNavy)
            // A reminder's dateDisplay string goes to setSelectedCalendarDate, the same setter the
            // panel's onSelectDate uses, so opening a reminder moves the panel below to that day.
            // Dismissing a reminder passes only its id.
            AppointmentRemindersBanner(
                reminders = reminders,
                viewerIsPro = true,
                onOpenCalendar = { viewModel.setSelectedCalendarDate(it.dateDisplay) },
                onDismissReminder = { viewModel.dismissAppointmentReminder(it.id) },
                onChat = openChat,
                onSchedule = { viewModel.openBookAppointmentDialog() }
            )
            // Status changes and deletions pass only the appointment id, plus the new status, to
            // the view model. The panel gets the full userAppointments list, not a list already
            // cut down to the selected day.
            RepairCalendarPanel(
                appointments = appointments,
                selectedDate = selectedDate,
                viewerIsPro = true,
                onSelectDate = { viewModel.setSelectedCalendarDate(it) },
                onSchedule = { viewModel.openBookAppointmentDialog() },
                onStatusChange = { apt, status -> viewModel.updateAppointmentStatus(apt.id, status) },
                onDelete = { viewModel.deleteAppointment(it.id) },
                onChat = openChat
            )
        }
    }
}

/**
 * Shows only the reviews whose proId is one of the aliases proAliases returns for the current
 * account, ordered with TimestampDescendingComparator. The filter and the sort run again on each
 * recomposition, so they follow changes to the account or to the review list.
 */
@Composable
fun B2BReviewsTab(viewModel: MainViewModel) {
    val account by viewModel.currentAccount.collectAsState()
    val reviews by viewModel.allReviews.collectAsState()
    val aliases = proAliases(viewModel, account)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(tr("b2b_tab_reviews"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SoluNavy)
        // The check uses in, so a review matches if its proId equals any alias. With no aliases
        // the list is empty.
        ReviewsList(reviews.filter { it.proId in aliases }.sortedWith(TimestampDescendingComparator()))
    }
}
