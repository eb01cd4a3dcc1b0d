/*
 * The client's Explore tab: a hero with the radar and SOS shortcuts, the post-request and SoluBot
 * buttons, the catalogue filters (search text, category, premium, favourites, distance and sort),
 * the preventive-maintenance reminders, the upcoming appointments and the list of professionals.
 * The filters are the view model's own MutableStateFlows, written here and combined there into
 * filteredProfessionals; every action goes through a view-model call.
 */
package com.example.ui.b2c

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProfessionalEntity
import com.example.data.model.ServiceCategory
import com.example.ui.MainViewModel
import com.example.ui.ProSortMode
import com.example.ui.calendar.AppointmentRemindersBanner
import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGold
import com.example.ui.theme.SoluNavy
import com.example.ui.theme.SoluNavyLight

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun B2CHomeScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // The alias points at the shared slot object, so every content argument passed from it is the
    // same lambda instance on each recomposition.
    val singletons = B2CHomeScreenSlots
    // The getters hand out the view model's own flows, so writing .value here re-filters the list.
    val searchQueryFlow = viewModel.getSearchQuery()
    // A null value in this flow means no category filter, which is what the "all" chip below
    // selects.
    val categoryFlow = viewModel.getSelectedCategoryFilter()
    val premiumFlow = viewModel.getOnlyPremiumFilter()
    val favoritesFlow = viewModel.getOnlyFavoritesFilter()
    // This flow holds a Double, and the slider below works in Float, so values are converted in
    // both directions where they meet.
    val maxDistanceFlow = viewModel.getMaxDistanceFilter()
    // Each delegated read subscribes this composable, so any emission from these flows recomposes
    // the screen and redraws the filters with the new values.
    val searchQuery by searchQueryFlow.collectAsState()
    val selectedCategory by categoryFlow.collectAsState()
    val onlyPremium by premiumFlow.collectAsState()
    val onlyFavorites by favoritesFlow.collectAsState()
    val maxDistance by maxDistanceFlow.collectAsState()
    // Unlike the other filters, the sort mode is only read here and is changed through
    // setProSortMode, not by writing to the flow.
    val sortMode by viewModel.getProSortMode().collectAsState()
    // This is the already-filtered list; its size drives the list header count and its emptiness
    // decides whether the empty-state card is shown.
    val professionals by viewModel.filteredProfessionals.collectAsState()
    val favoriteIds by viewModel.favoriteProIds.collectAsState()
    // A blank postal code is left out of the zone line further down.
    val activePostalCode by viewModel.activeUserPostalCode.collectAsState()
    val location by viewModel.userLocation.collectAsState()
    // The account may be null, in which case the chat action falls back to a fixed client name.
    val account by viewModel.currentAccount.collectAsState()
    // The same reminders feed both the count in the appointments header and the banner below it.
    val reminders by viewModel.approachingReminders.collectAsState()
    // Read here rather than inside the slots: the holder above keeps this file's fixed slot content.
    val premiumLabel = tr("verified_pros_label")
    // The heart is prepended outside tr, so it shows in every locale.
    val favoritesLabel = "❤ " + tr("favorites_label")
    val calendarLabel = tr("menu_calendar")

    // The 24 dp bottom padding keeps the last card clear of the list's end, and the test tag lets
    // UI tests find the screen.
    LazyColumn(modifier = modifier.fillMaxSize().testTag("b2c_home_screen"), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Hero: headline, radar shortcut and SOS shortcut
        item {
            // Background comes before padding in the chain, so the gradient also fills the 16 dp
            // padded area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(SoluNavy, SoluNavyLight)))
                    .padding(16.dp)
            ) {
                // These colours are fixed ARGB values, not theme colours, so the hero looks the
                // same in light and dark themes.
                Text(tr("hero_badge_free"), color = Color(0xFFFBBF24), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                Text(tr("hero_headline"), color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(tr("hero_subheadline"), color = Color(0xFFCBD5E1), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                // The whole surface is clickable and switches to tab index 1; its visuals come
                // from the shared radarBannerContent slot.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setB2cTab(1) },
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White.copy(alpha = 0.12f),
                    content = singletons.radarBannerContent
                )
                Spacer(Modifier.height(8.dp))
                // The test tag is placed after clickable, so tests that tap this node trigger
                // openEmergencySosDialog.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.openEmergencySosDialog() }.testTag("btn_home_sos"),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF7F1D1D),
                    content = singletons.sosBannerContent
                )
                Spacer(Modifier.height(10.dp))
                // Both buttons get weight 1f, so they split the row width equally after the 8 dp
                // gap.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { viewModel.openCreateRequest() },
                        modifier = Modifier.weight(1f).testTag("btn_home_post_request"),
                        colors = ButtonDefaults.buttonColors(containerColor = SoluBlue),
                        content = singletons.postRequestButtonContent
                    )
                    // The outlined button uses white content on the dark hero and switches to tab
                    // index 4.
                    OutlinedButton(
                        onClick = { viewModel.setB2cTab(4) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                        content = singletons.solubotButtonContent
                    )
                }
            }
        }

        // Catalogue filters
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // The field shows the collected value and writes edits straight into the view
                // model's flow. Each keystroke therefore makes the round trip flow to state to
                // field, and it also re-filters the list. The clear button exists only while the
                // query is non-empty. Writing "" removes the button on the next recomposition.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQueryFlow.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_search_pros"),
                    placeholder = singletons.searchPlaceholder,
                    leadingIcon = singletons.searchIcon,
                    trailingIcon = if (searchQuery.isNotEmpty()) {
                        { IconButton(onClick = { searchQueryFlow.value = "" }, content = singletons.clearSearchIcon) }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The zone the distances are measured from
                Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    singletons.postalZoneIcon()
                    Spacer(Modifier.width(4.dp))
                    // The parts are joined with a bullet after nulls are dropped. For example,
                    // postal code 12345 gives "CP 12345 • " followed by the neighbourhood name. A
                    // blank code leaves only the neighbourhood name.
                    Text(
                        listOf(activePostalCode.takeIf { it.isNotBlank() }?.let { "CP $it" }, location.neighborhoodName)
                            .filterNotNull().joinToString(" • "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(tr("home_categories"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        // This chip is selected exactly when no category is chosen, and tapping it
                        // clears the choice.
                        FilterChip(selected = selectedCategory == null, onClick = { categoryFlow.value = null }, label = singletons.allCategoriesChipLabel)
                    }
                    // Tapping the already selected category writes null, so it toggles back to
                    // "all". Labels are looked up with the key cat_ plus the category id.
                    items(ServiceCategory.entries) { cat ->
                        FilterChip(
                            selected = selectedCategory == cat,
                            onClick = { categoryFlow.value = if (selectedCategory == cat) null else cat },
                            label = { Text(tr("cat_${cat.id}"), maxLines = 1) }
                        )
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The toggle writes the negation of the collected value, so it flips from what
                    // is currently shown.
                    FilterChip(
                        selected = onlyPremium,
                        onClick = { premiumFlow.value = !onlyPremium },
                        label = { Text(premiumLabel) },
                        leadingIcon = singletons.premiumBadgeIcon
                    )
                    // Same toggle pattern as the premium chip, tagged for tests.
                    FilterChip(
                        selected = onlyFavorites,
                        onClick = { favoritesFlow.value = !onlyFavorites },
                        label = { Text(favoritesLabel) },
                        modifier = Modifier.testTag("chip_only_favorites")
                    )
                    // One chip per sort mode. Tapping the selected one calls setProSortMode with
                    // the same mode again rather than deselecting it.
                    ProSortMode.entries.forEach { mode ->
                        FilterChip(selected = sortMode == mode, onClick = { viewModel.setProSortMode(mode) }, label = { Text(mode.label) })
                    }
                }
                // toInt truncates, so a distance of 12.7 is shown as "12 km".
                Text("Distancia máxima: ${maxDistance.toInt()} km", style = MaterialTheme.typography.labelMedium)
                // The slider has no steps, so it emits continuous values between 1 and 50 that are
                // stored as Doubles without rounding.
                Slider(
                    value = maxDistance.toFloat(),
                    onValueChange = { maxDistanceFlow.value = it.toDouble() },
                    valueRange = 1f..50f
                )
            }
        }

        // Preventive maintenance reminders: each one opens the request sheet pre-filled
        item {
            Text(
                "🗓️ Mantenimiento preventivo",
                modifier = Modifier.padding(horizontal = 16.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                // Cards are keyed by reminder id, and whatever the content hands back is passed to
                // requestPreventiveMaintenance.
                items(viewModel.preventiveReminders, key = { it.id }) { reminder ->
                    Card(modifier = Modifier.width(240.dp), shape = RoundedCornerShape(12.dp)) {
                        PreventiveMaintenanceReminderContent(reminder) { viewModel.requestPreventiveMaintenance(it) }
                    }
                }
            }
        }

        // Upcoming appointments with the calendar entry
        item {
            // SpaceBetween puts the title at the start and the calendar button at the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tr("home_my_appointments") + " (${reminders.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                OutlinedButton(onClick = { viewModel.openCalendarDialog() }, modifier = Modifier.testTag("btn_open_calendar")) { Text(calendarLabel) }
            }
            // Opening from a reminder passes its dateDisplay to openCalendarDialog. Chat opens the
            // conversation first and then switches to tab index 3; scheduling opens the booking
            // dialog with no arguments.
            AppointmentRemindersBanner(
                reminders = reminders,
                viewerIsPro = false,
                onOpenCalendar = { viewModel.openCalendarDialog(it.dateDisplay) },
                onDismissReminder = { viewModel.dismissAppointmentReminder(it.id) },
                onChat = { apt ->
                    viewModel.openDirectChat(apt.proId, apt.proName, apt.category, clientName = apt.clientName, requestId = apt.requestId, requestTitle = apt.serviceTitle)
                    viewModel.setB2cTab(3)
                },
                onSchedule = { viewModel.openBookAppointmentDialog() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        item {
            // The count is the size of the filtered list, so it changes as the filters change.
            Text(
                "${tr("verified_pros_label")} (${professionals.size})",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
        // items over an empty list adds nothing, so in that case the empty-state card is the only
        // item under the header.
        if (professionals.isEmpty()) {
            item(content = singletons.noProsFoundCard)
        }
        // Keys are pro ids and must be unique within the list. Chat sends the pro's subscription
        // tier and falls back to a fixed client name when there is no account. Quote sets
        // requestCategory before calling openCreateRequest, so the category is already set when
        // that call runs.
        items(professionals, key = { it.id }) { pro ->
            ProfessionalCatalogueCard(
                pro = pro,
                isFavorite = pro.id in favoriteIds,
                onOpenProfile = { viewModel.selectProfessional(pro) },
                onChat = {
                    viewModel.openDirectChat(pro.id, pro.name, pro.category, pro.getSubscriptionTier(), clientName = account?.name ?: "Cliente SoluHogar")
                    viewModel.setB2cTab(3)
                },
                onRequestQuote = {
                    viewModel.requestCategory = pro.getServiceCategory()
                    viewModel.openCreateRequest()
                }
            )
        }
    }
}

/**
 * One professional of the catalogue: name, business, category, rating and distance, with the
 * profile, chat and quote-request actions.
 */
@Composable
private fun ProfessionalCatalogueCard(
    pro: ProfessionalEntity,
    isFavorite: Boolean,
    onOpenProfile: () -> Unit,
    onChat: () -> Unit,
    onRequestQuote: () -> Unit
) {
    val singletons = B2CHomeScreenSlots
    // Padding comes after fillMaxWidth and outside the card, so it acts as a 16 by 6 dp margin
    // around the card.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("pro_card_${pro.id}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill false lets a long name shrink to the space left, but a short
                // one does not stretch, so the badges sit right after it.
                Text(pro.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f, fill = false))
                // The tier is compared to the exact string PREMIUM, so any other value or casing
                // shows no badge.
                if (pro.tier == "PREMIUM") {
                    Spacer(Modifier.width(4.dp))
                    singletons.premiumBadgeIcon()
                }
                if (isFavorite) Text(" ❤", color = Color(0xFFDC2626))
                if (pro.emergency24h) {
                    Spacer(Modifier.width(6.dp))
                    // This reuses the same urgentBadgeLabel slot as the SOS banner, on the same
                    // red fill.
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFDC2626), content = singletons.urgentBadgeLabel)
                }
            }
            // The category key here is built from pro.category, while the filter chips build it
            // from the category's id.
            Text(
                "${pro.businessName} • ${tr("cat_${pro.category}")}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Only the hourly rate is converted to Int, so 24.9 shows as "24 €/h", while rating
            // and distance print their default number text.
            Text(
                "⭐ ${pro.rating} (${pro.reviewCount}) • ${pro.distanceKm} km • ${pro.hourlyRate.toInt()} €/h • ${pro.completedJobs} trabajos",
                style = MaterialTheme.typography.labelMedium,
                color = SoluGold
            )
            // The surface's click calls onOpenProfile directly; the tag includes the pro id so
            // tests can target one card.
            Surface(
                modifier = Modifier.padding(top = 6.dp).clickable(onClick = onOpenProfile).testTag("btn_open_pro_${pro.id}"),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE0F2FE),
                content = singletons.viewProfileLinkContent
            )
            // With weights 1 and 1.4, the quote button takes 1.4 of 2.4 parts, about 58% of the
            // width left after the 6 dp gap, and chat takes the remaining 42%.
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = onChat, modifier = Modifier.weight(1f), content = singletons.chatButtonContent)
                Button(
                    onClick = onRequestQuote,
                    modifier = Modifier.weight(1.4f),
                    colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                    content = singletons.requestQuoteButtonContent
                )
            }
        }
    }
}
