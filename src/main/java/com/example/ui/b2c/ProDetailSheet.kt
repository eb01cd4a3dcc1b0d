/*
 * Full-height sheet with a professional's public profile, opened by selecting a professional
 * (selectedPro). The public data (licence, insurance, schedule, warranty, portfolio and reviews)
 * comes from the view model's resolvePublicProfessionalInfo over the collected accounts, projects
 * and reviews. The client can favourite the professional, call, chat, book a visit, ask for a
 * quote and leave a review; the professional viewing their own profile gets the edit and
 * portfolio-upload entries instead.
 */
package com.example.ui.b2c

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProfessionalEntity
import com.example.ui.MainViewModel
import com.example.ui.components.RateProButton
import com.example.ui.components.ReviewsList
import com.example.ui.components.WriteReviewDialog
import com.example.ui.localization.tr
import com.example.ui.theme.SoluNavy
import com.example.util.PlatformActionHelper

/**
 * Shows one professional's profile in a bottom sheet. It collects accounts, projects, reviews,
 * favourites, the current account and demo mode, and derives the public profile from them. It then
 * shows either the owner's edit entries or the client's contact, booking and quote actions,
 * followed by credentials, portfolio and reviews, with a review dialog kept in local state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProDetailSheet(pro: ProfessionalEntity, viewModel: MainViewModel, onDismiss: () -> Unit) {
    // The context is used to share the profile and to dial the professional.
    val context = LocalContext.current
    val accounts by viewModel.allAccounts.collectAsState()
    val projects by viewModel.beforeAfterProjects.collectAsState()
    val reviews by viewModel.allReviews.collectAsState()
    val favoriteIds by viewModel.favoriteProIds.collectAsState()
    val account by viewModel.currentAccount.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()
    // The public info is recomputed from the collected lists on every recomposition, so a new
    // review or project appears as soon as its flow emits.
    val info = viewModel.resolvePublicProfessionalInfo(pro, accounts, projects, reviews)
    // A professional looking at their own public profile edits it instead of hiring themselves.
    val isOwnProfile = account?.role == "PRO" && account?.id in viewModel.resolveProAliases(pro.id)
    // Favourite state is read from the collected id set, so toggling updates the heart once the
    // flow emits the new set.
    val isFavorite = pro.id in favoriteIds
    // The review dialog flag is local to this sheet and resets when the sheet leaves composition.
    var showReviewDialog by remember { mutableStateOf(false) }
    // The theme's two hex colours become the gradient behind the header.
    val theme = pro.getProfileTheme()

    // skipPartiallyExpanded = true makes the sheet open fully expanded instead of stopping at half
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("pro_detail_sheet"),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // The whole body scrolls as one column, because the portfolio and review lists are not
        // lazy.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // Header in the professional's chosen profile colours
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.horizontalGradient(listOf(Color(theme.startColorHex), Color(theme.endColorHex))))
                    .padding(16.dp)
            ) {
                // The 80 dp end padding keeps the text clear of the share and close icons aligned
                // to the top end of this box.
                Column(modifier = Modifier.padding(end = 80.dp)) {
                    Text(pro.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(pro.businessName, color = Color(0xFFE2E8F0), style = MaterialTheme.typography.bodySmall)
                    if (pro.tagline.isNotBlank()) Text(pro.tagline, color = Color.White, style = MaterialTheme.typography.bodySmall)
                    Text(
                        "⭐ ${pro.rating} (${pro.reviewCount}) • ${tr("cat_${pro.category}")} • ${pro.neighborhood}",
                        color = Color(0xFFFDE68A),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The 24-hour badge is drawn only for professionals flagged for emergencies.
                    if (pro.emergency24h) {
                        Surface(modifier = Modifier.padding(top = 4.dp), shape = RoundedCornerShape(6.dp), color = Color.White, content = flash24hRowLambda)
                    }
                }
                Row(modifier = Modifier.align(Alignment.TopEnd)) {
                    // Sharing builds a plain-text summary of name, business, rating and public
                    // licence and offers it through the system chooser.
                    IconButton(onClick = {
                        val text = "${pro.name} (${pro.businessName}) • ⭐ ${pro.rating} • ${info.publicLicense}"
                        PlatformActionHelper.safeStartActivity(
                            context,
                            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Compartir perfil"),
                            "No se pudo compartir el perfil."
                        )
                    }, content = shareIconLambda)
                    IconButton(onClick = onDismiss, content = closeIconLambda)
                }
            }

            Column(modifier = Modifier.padding(16.dp)) {
                // On their own profile, the professional sees the edit entry, and the favourite,
                // call, chat, booking and quote actions are left out.
                if (isOwnProfile) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.openEditProProfileDialog() },
                        shape = RoundedCornerShape(10.dp),
                        color = SoluNavy,
                        content = editProfileRowLambda
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (isFavorite) "En tus favoritos" else "Añadir a favoritos",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge
                        )
                        // The heart icon and its content description both switch with the
                        // favourite state, so screen readers announce the action that a tap will
                        // perform.
                        IconButton(onClick = { viewModel.toggleFavorite(pro.id) }, modifier = Modifier.testTag("btn_toggle_favorite")) {
                            Icon(
                                if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (isFavorite) "Quitar de favoritos" else "Añadir a favoritos",
                                tint = Color(0xFFDC2626)
                            )
                        }
                    }
                    // Chat opens a direct chat with the professional's id, name, category and
                    // subscription tier, then switches to tab index 3, then closes the sheet. The
                    // client name falls back to "Cliente SoluHogar" without an account.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedButton(onClick = { PlatformActionHelper.safeDialPhone(context, pro.phone) }, modifier = Modifier.weight(1f), content = callButtonLambda)
                        OutlinedButton(
                            onClick = {
                                viewModel.openDirectChat(pro.id, pro.name, pro.category, pro.getSubscriptionTier(), clientName = account?.name ?: "Cliente SoluHogar")
                                viewModel.setB2cTab(3)
                                onDismiss()
                            },
                            modifier = Modifier.weight(1f).testTag("btn_pro_detail_chat"),
                            content = chatButtonLambda
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Booking from here passes only the professional, unlike the request card,
                        // which also passes the request.
                        OutlinedButton(onClick = { viewModel.openBookAppointmentDialog(pro) }, modifier = Modifier.weight(1f).testTag("btn_pro_detail_book"), content = appointmentButtonLambda)
                        // The view model's requestCategory is set from the professional's service
                        // category before the create-request flow is opened, and the sheet closes
                        // last.
                        Button(
                            onClick = {
                                viewModel.requestCategory = pro.getServiceCategory()
                                viewModel.openCreateRequest()
                                onDismiss()
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                            content = budgetButtonLambda
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // A blank bio or an empty tag list is skipped rather than drawn as an empty line.
                if (pro.bio.isNotBlank()) Text(pro.bio, style = MaterialTheme.typography.bodyMedium)
                if (pro.getHighlightTags().isNotEmpty()) {
                    Text(pro.getHighlightTags().joinToString("  •  "), color = SoluNavy, style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.height(8.dp))
                // Public credentials as the view model resolves them
                listOf(
                    "🪪 Acreditación" to info.publicLicense,
                    "🛡️ Seguro" to info.publicInsuranceSummary,
                    "🧾 Fiscal" to info.publicTaxStatusBadge,
                    "✔️ Identidad" to if (info.isKycApproved) tr("verified_badge") else "Verificación pendiente",
                    "🕒 Horario" to info.scheduleText,
                    "🔧 Garantía" to info.warrantyText,
                    "💶 Tarifas" to "${pro.hourlyRate.toInt()} €/h • ${info.calloutPolicyText}"
                ).forEach { (label, value) ->
                    Row(modifier = Modifier.padding(vertical = 2.dp)) {
                        // The 0.35 and 0.65 weights keep every label in the same column width, so
                        // the values line up.
                        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(0.35f))
                        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.65f))
                    }
                }

                // Before/after portfolio; the photos open in the media preview
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count in the header is the number of the professional's own projects, as
                    // the view model resolves them.
                    Text(tr("portfolio_before_after") + " (${info.ownProjects.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (isOwnProfile) {
                        // Uploading a new before-and-after project is offered only on the
                        // professional's own profile.
                        OutlinedButton(onClick = { viewModel.openAddBeforeAfterProjectDialog() }, content = uploadButtonLambda)
                    }
                }
                info.ownProjects.forEach { project ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(10.dp)) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(project.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            // Descriptions are cut at three lines to keep each project card short.
                            Text(project.description, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                            Text("${project.durationText} • ${project.costText} • ⭐ ${project.clientRating}", style = MaterialTheme.typography.labelSmall)
                            Row {
                                // Each button opens one image URL of the project in the view
                                // model's media preview.
                                TextButton(onClick = { viewModel.openMediaPreview(project.beforeImageUrl) }) { Text("Ver Antes") }
                                TextButton(onClick = { viewModel.openMediaPreview(project.afterImageUrl) }) { Text("Ver Después") }
                            }
                        }
                    }
                }

                // Reviews
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Valoraciones (${info.reviews.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // With reviews present, a non-owner gets the rate button in the header. With
                    // none, they get the first-review button below instead; both set the same
                    // dialog flag.
                    if (!isOwnProfile && info.reviews.isNotEmpty()) RateProButton(onClick = { showReviewDialog = true })
                }
                if (info.reviews.isEmpty() && !isOwnProfile) {
                    OutlinedButton(
                        onClick = { showReviewDialog = true },
                        modifier = Modifier.fillMaxWidth().testTag("btn_first_review"),
                        content = firstReviewButtonLambda
                    )
                }
                // The list is drawn even when empty; the count in the header already shows zero.
                ReviewsList(info.reviews)
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Submitting sends the professional's id, the rating and the comment, with the client name
    // defaulting to "Cliente SoluHogar" and a job title built from the service category's title.
    // The dialog closes only through the completion lambda.
    if (showReviewDialog) {
        WriteReviewDialog(
            proName = pro.name,
            isDemoMode = isDemoMode,
            onDismiss = { showReviewDialog = false },
            onSubmit = { rating, comment ->
                viewModel.submitReview(
                    pro.id, rating, comment,
                    clientName = account?.name ?: "Cliente SoluHogar",
                    jobTitle = "Servicio de ${pro.getServiceCategory().title}"
                ) { showReviewDialog = false }
            }
        )
    }
}
