/*
 * The app's root screen, MainAppScreen, and the top-level composable lambdas that serve as
 * ready-made slot contents for its menu items, badges, bottom-navigation entries and request
 * button. Each lambda is a val holding a single lambda, so every caller shares the same instance
 * instead of building a new lambda on each recomposition. Some are built from others: sosMenuRow
 * and cybersecurityRow each place a badge-label lambda inside a Surface. The lambda's receiver
 * (none, BoxScope or RowScope) decides which Compose slot parameters it can be passed to. The Alt
 * set repeats the navigation entries with different label sizing. MainAppScreen, at the end,
 * routes the view model's state: whole-screen gates, the area of the current role with its tabs,
 * and the dialogs under their flags.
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
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.example.background.NotificationDispatcher
import com.example.data.model.UserRole
import com.example.ui.auth.AccountAuthDialog
import com.example.ui.b2b.AddBeforeAfterProjectDialog
import com.example.ui.b2b.B2BCalendarTab
import com.example.ui.b2b.B2BMyJobsTab
import com.example.ui.b2b.B2BPortfolioTab
import com.example.ui.b2b.B2BReviewsTab
import com.example.ui.b2b.B2BSubscriptionTab
import com.example.ui.b2b.EditProProfileDialog
import com.example.ui.b2b.JobCompletionReportDialog
import com.example.ui.b2b.ProGamificationDialog
import com.example.ui.b2b.ProKycVerificationDialog
import com.example.ui.b2b.QuoteTemplatesScreen
import com.example.ui.b2b.SendQuoteBottomSheet
import com.example.ui.b2b.SubscriptionLockoutScreen
import com.example.ui.b2c.B2CHomeScreen
import com.example.ui.b2c.B2CQuotesScreen
import com.example.ui.b2c.CreateRequestBottomSheet
import com.example.ui.b2c.ProDetailSheet
import com.example.ui.b2c.SoluIAChatScreen
import com.example.ui.calendar.BookAppointmentDialog
import com.example.ui.calendar.RepairCalendarDialog
import com.example.ui.chat.ConversationsListScreen
import com.example.ui.chat.DirectChatScreen
import com.example.ui.components.AdminBankAccountDialog
import com.example.ui.components.AdminBroadcastPopupDialog
import com.example.ui.components.AdminMaintenanceActiveBanner
import com.example.ui.components.AppUpdateDialog
import com.example.ui.components.CalloutFeeConfigDialog
import com.example.ui.components.CybersecurityCenterDialog
import com.example.ui.components.DataPrivacyDialog
import com.example.ui.components.DigitalSignatureDialog
import com.example.ui.components.DisputeDialog
import com.example.ui.components.EmergencySosDialog
import com.example.ui.components.EscrowDepositDialog
import com.example.ui.components.FeedbackForumDialog
import com.example.ui.components.InvoiceDialog
import com.example.ui.components.MaintenanceLockOverlayScreen
import com.example.ui.components.MediaPreviewDialog
import com.example.ui.components.NotificationCenterDialog
import com.example.ui.components.OfflineSyncDialog
import com.example.ui.components.ProAntiFraudDefenseDialog
import com.example.ui.components.ShareAppQrDialog
import com.example.ui.components.ThemeColorPickerDialog
import com.example.ui.components.WarrantyClaimDialog
import com.example.ui.components.WarrantyDialog
import com.example.ui.dashboard.ExecutiveDashboardScreen
import com.example.ui.localization.AppLocalization
import com.example.ui.localization.LocalAppLanguage
import com.example.ui.location.B2BGpsRadarTab
import com.example.ui.location.B2BRequestsTab
import com.example.ui.location.GeolocationRadarScreen
import com.example.ui.theme.SoluBlueContainer
import com.example.ui.theme.SoluNavy
import com.example.ui.theme.SoluOnBlueContainer
import com.example.util.PlatformActionHelper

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

// ========================================================================================
// PANTALLA RAÍZ
// ========================================================================================

/**
 * Keys of the professional tabs in b2bTab order. "Mis Trabajos" sits at index 3 because
 * sendQuoteFromPro moves the pro to tab 3 once a quote is sent, where that quote is followed.
 */
private val b2bTabKeys = listOf(
    "b2b_tab_requests", "b2b_tab_gps", "b2b_tab_templates", "b2b_tab_jobs",
    "b2b_tab_calendar", "b2b_tab_portfolio", "b2b_tab_reviews", "b2b_tab_subscription"
)

/**
 * The app's root screen. Whole-screen states come first: a restoring session, the maintenance
 * lock (for everyone but the director) and a professional's subscription lock. Otherwise the
 * frame shows the top bar, the director's area switcher, the maintenance and update banners and
 * the area of currentRole with its own tab switch. The dialogs come last, each under its flag, so
 * they open above whichever state is showing. A pending gateway checkout URL and an installer
 * intent are handed to the system once and then cleared in the view model.
 */
@Composable
fun MainAppScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val currentRole by viewModel.currentRole.collectAsState()
    val currentAccount by viewModel.currentAccount.collectAsState()
    val isRestoringSession by viewModel.isRestoringSession.collectAsState()
    val isAdminLoggedIn by viewModel.isAdminLoggedIn.collectAsState()
    val maintenanceLock by viewModel.maintenanceLockState.collectAsState()
    val isProSubscriptionLocked by viewModel.isProSubscriptionLocked.collectAsState()
    val activePopupBroadcast by viewModel.activePopupBroadcast.collectAsState()
    val pendingGatewayCheckoutUrl by viewModel.pendingGatewayCheckoutUrl.collectAsState()
    val autoUpdatePendingIntent by viewModel.autoUpdatePendingIntent.collectAsState()
    val b2cTab by viewModel.b2cTab.collectAsState()
    val b2bTab by viewModel.b2bTab.collectAsState()
    val activeConversation by viewModel.activeConversation.collectAsState()
    // Read from the collected account, so the director's rows and banner follow sign-in and
    // sign-out.
    val isDirector = viewModel.isDirectorAdminSession(currentAccount)

    // From API 33 NotificationDispatcher posts only with POST_NOTIFICATIONS, so it is asked for
    // when the screen first shows, as the radar asks for location.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationDispatcher.hasNotificationPermission(context)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The payment gateway's checkout page opens in the browser once; clearing the URL keeps a
    // recomposition from opening it again.
    LaunchedEffect(pendingGatewayCheckoutUrl) {
        val url = pendingGatewayCheckoutUrl ?: return@LaunchedEffect
        PlatformActionHelper.safeStartActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No se pudo abrir la pasarela de pago.")
        viewModel.clearPendingGatewayCheckoutUrl()
    }
    // The system installer intent published by the automatic updater is started the same way.
    LaunchedEffect(autoUpdatePendingIntent) {
        val installIntent = autoUpdatePendingIntent ?: return@LaunchedEffect
        PlatformActionHelper.safeStartActivity(context, installIntent, "No se pudo abrir el instalador.")
        viewModel.clearAutoUpdatePendingIntent()
    }

    when {
        isRestoringSession -> RestoringSessionScreen()
        maintenanceLock.isLocked && !isDirector -> MaintenanceLockOverlayScreen(
            lockState = maintenanceLock,
            isSignedIn = currentAccount != null,
            isAdminSession = isAdminLoggedIn,
            onSwitchAccountToAdmin = {
                viewModel.logout()
                viewModel.openAccountAuthDialog()
            },
            onDirectorLogin = { email, password, onResult -> viewModel.login(email, password, onResult) }
        )
        // A signed-out device keeps the pro settings' lock, so the lockout is for a signed-in
        // professional: its way out (sign out) leads to the sign-in gate, then the client area.
        currentRole == UserRole.B2B_PRO && currentAccount != null && isProSubscriptionLocked -> SubscriptionLockoutScreen(viewModel)
        else -> Scaffold(
            topBar = { MainTopBar(viewModel, currentRole, isDirector) },
            bottomBar = { if (currentAccount != null && currentRole == UserRole.B2C_CLIENT) B2cBottomBar(viewModel, b2cTab) },
            floatingActionButton = {
                // The request button stays off the message and SoluBot tabs, whose input fields
                // sit at the bottom.
                if (currentAccount != null && currentRole == UserRole.B2C_CLIENT && (b2cTab == 0 || b2cTab == 2)) {
                    ExtendedFloatingActionButton(
                        onClick = { viewModel.openCreateRequest() },
                        modifier = Modifier.testTag("btn_post_request"),
                        containerColor = SoluNavy,
                        contentColor = Color.White
                    ) { postRequestRow() }
                }
            }
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                if (isDirector) AreaSwitcher(viewModel, currentRole)
                if (isDirector && maintenanceLock.isLocked) {
                    AdminMaintenanceActiveBanner(lockState = maintenanceLock, onUnlockClick = { viewModel.setMaintenanceLock(false) })
                }
                AppUpdateBanner(viewModel)
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    if (currentAccount == null) {
                        LoginGate(onOpenAccount = viewModel::openAccountAuthDialog)
                    } else when (currentRole) {
                        UserRole.B2C_CLIENT -> when (b2cTab) {
                            0 -> B2CHomeScreen(viewModel)
                            1 -> GeolocationRadarScreen(viewModel)
                            2 -> B2CQuotesScreen(viewModel)
                            3 -> if (activeConversation != null) DirectChatScreen(viewModel) else ConversationsListScreen(viewModel)
                            4 -> SoluIAChatScreen(viewModel)
                        }
                        UserRole.B2B_PRO -> Column(modifier = Modifier.fillMaxSize()) {
                            ScrollableTabRow(selectedTabIndex = b2bTab, edgePadding = 8.dp) {
                                b2bTabKeys.forEachIndexed { index, key ->
                                    Tab(
                                        selected = b2bTab == index,
                                        onClick = { viewModel.setB2bTab(index) },
                                        text = { Text(tr(key), maxLines = 1) },
                                        modifier = Modifier.testTag("tab_b2b_$index")
                                    )
                                }
                            }
                            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                                // A conversation opened from the calendar takes the tab's place until it is closed.
                                if (activeConversation != null) DirectChatScreen(viewModel) else when (b2bTab) {
                                    0 -> B2BRequestsTab(viewModel)
                                    1 -> B2BGpsRadarTab(viewModel)
                                    2 -> QuoteTemplatesScreen(viewModel)
                                    3 -> B2BMyJobsTab(viewModel)
                                    4 -> B2BCalendarTab(viewModel)
                                    5 -> B2BPortfolioTab(viewModel)
                                    6 -> B2BReviewsTab(viewModel)
                                    7 -> B2BSubscriptionTab(viewModel)
                                }
                            }
                        }
                        UserRole.EXECUTIVE_DASHBOARD -> ExecutiveDashboardScreen(viewModel)
                    }
                }
            }
        }
    }

    MainDialogs(viewModel)
    activePopupBroadcast?.let { broadcast ->
        AdminBroadcastPopupDialog(broadcast = broadcast, onDismiss = viewModel::dismissAdminBroadcast)
    }
}

/**
 * Every dialog and sheet of the app, each shown while its view-model flag is set and closed
 * through the view model's own close call. Grouped by the area that opens them.
 */
@Composable
private fun MainDialogs(viewModel: MainViewModel) {
    val showCreateRequestSheet by viewModel.showCreateRequestSheet.collectAsState()
    val warrantyClaimTargetQuote by viewModel.warrantyClaimTargetQuote.collectAsState()
    val quoteTargetRequest by viewModel.quoteTargetRequest.collectAsState()
    val jobCompletionTargetQuote by viewModel.jobCompletionTargetQuote.collectAsState()
    val proDefenseTargetQuote by viewModel.proDefenseTargetQuote.collectAsState()
    val showProKycDialog by viewModel.showProKycDialog.collectAsState()
    val showCalloutFeeDialog by viewModel.showCalloutFeeDialog.collectAsState()
    val showEditProProfileDialog by viewModel.showEditProProfileDialog.collectAsState()
    val showAddBeforeAfterProjectDialog by viewModel.showAddBeforeAfterProjectDialog.collectAsState()
    val showProGamificationDialog by viewModel.showProGamificationDialog.collectAsState()
    val proSettings by viewModel.proSettings.collectAsState()
    val allRequests by viewModel.allRequests.collectAsState()
    val showEmergencySosDialog by viewModel.showEmergencySosDialog.collectAsState()
    val showDataPrivacyDialog by viewModel.showDataPrivacyDialog.collectAsState()
    val showShareQrDialog by viewModel.showShareQrDialog.collectAsState()
    val appShareConfig by viewModel.appShareConfig.collectAsState()
    val shareQrInitialTarget by viewModel.shareQrInitialTarget.collectAsState()
    val isDemoModeEnabled by viewModel.isDemoModeEnabled.collectAsState()
    val showAccountAuthDialog by viewModel.showAccountAuthDialog.collectAsState()
    val showNotificationCenterDialog by viewModel.showNotificationCenterDialog.collectAsState()
    val showFeedbackForumDialog by viewModel.showFeedbackForumDialog.collectAsState()
    val showThemeColorPicker by viewModel.showThemeColorPicker.collectAsState()
    val showAppUpdateDialog by viewModel.showAppUpdateDialog.collectAsState()
    val showOfflineSyncDialog by viewModel.showOfflineSyncDialog.collectAsState()
    val showCybersecurityDialog by viewModel.showCybersecurityDialog.collectAsState()
    val showAdminBankAccountDialog by viewModel.showAdminBankAccountDialog.collectAsState()
    val selectedPro by viewModel.selectedPro.collectAsState()
    val escrowTargetQuote by viewModel.escrowTargetQuote.collectAsState()
    val signatureTargetQuote by viewModel.signatureTargetQuote.collectAsState()
    val disputeTargetQuote by viewModel.disputeTargetQuote.collectAsState()
    val warrantyTargetQuote by viewModel.warrantyTargetQuote.collectAsState()
    val selectedInvoice by viewModel.selectedInvoice.collectAsState()
    val previewMediaUrl by viewModel.previewMediaUrl.collectAsState()
    val showCalendarDialog by viewModel.showCalendarDialog.collectAsState()
    val showBookAppointmentDialog by viewModel.showBookAppointmentDialog.collectAsState()

    // Client
    if (showCreateRequestSheet) {
        CreateRequestBottomSheet(viewModel = viewModel, onDismiss = viewModel::closeCreateRequest)
    }
    warrantyClaimTargetQuote?.let { quote ->
        WarrantyClaimDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeWarrantyClaimDialog)
    }
    selectedPro?.let { pro -> ProDetailSheet(pro = pro, viewModel = viewModel, onDismiss = { viewModel.selectProfessional(null) }) }
    escrowTargetQuote?.let { quote -> EscrowDepositDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeEscrowDepositDialog) }
    signatureTargetQuote?.let { quote -> DigitalSignatureDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeDigitalSignatureDialog) }
    disputeTargetQuote?.let { quote -> DisputeDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeDisputeDialog) }
    warrantyTargetQuote?.let { quote -> WarrantyDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeWarrantyDialog) }
    selectedInvoice?.let { invoice -> InvoiceDialog(invoice = invoice, viewModel = viewModel, onDismiss = viewModel::closeInvoiceDialog) }
    previewMediaUrl?.let { url -> MediaPreviewDialog(url = url, onDismiss = viewModel::closeMediaPreview) }

    // Professional
    quoteTargetRequest?.let { request ->
        SendQuoteBottomSheet(request = request, viewModel = viewModel, onDismiss = viewModel::closeSendQuote)
    }
    jobCompletionTargetQuote?.let { quote ->
        JobCompletionReportDialog(quote = quote, request = allRequests.find { it.id == quote.requestId }, viewModel = viewModel, onDismiss = viewModel::closeJobCompletionReport)
    }
    proDefenseTargetQuote?.let { quote ->
        ProAntiFraudDefenseDialog(quote = quote, viewModel = viewModel, onDismiss = viewModel::closeProDefenseDialog)
    }
    if (showProKycDialog) {
        ProKycVerificationDialog(viewModel = viewModel, onDismiss = viewModel::closeProKycDialog)
    }
    // The fee dialog edits the pro's settings, so it waits for them to be loaded.
    if (showCalloutFeeDialog) proSettings?.let { settings ->
        CalloutFeeConfigDialog(settings = settings, viewModel = viewModel, onDismiss = viewModel::closeCalloutFeeDialog)
    }
    if (showEditProProfileDialog) EditProProfileDialog(viewModel)
    if (showAddBeforeAfterProjectDialog) AddBeforeAfterProjectDialog(viewModel)
    if (showProGamificationDialog) ProGamificationDialog(viewModel)

    // Shared and director
    if (showCalendarDialog) RepairCalendarDialog(viewModel = viewModel, onDismiss = viewModel::closeCalendarDialog)
    if (showBookAppointmentDialog) BookAppointmentDialog(viewModel = viewModel, onDismiss = viewModel::closeBookAppointmentDialog)
    if (showEmergencySosDialog) {
        EmergencySosDialog(viewModel = viewModel, onDismiss = viewModel::closeEmergencySosDialog)
    }
    if (showDataPrivacyDialog) {
        DataPrivacyDialog(viewModel = viewModel, onDismiss = viewModel::closeDataPrivacyDialog)
    }
    if (showShareQrDialog) {
        ShareAppQrDialog(
            initialConfig = appShareConfig,
            initialTarget = shareQrInitialTarget,
            isDemoModeEnabled = isDemoModeEnabled,
            onSaveOfficialWebUrl = { url, target, onComplete -> viewModel.saveOfficialShareUrls(url, target, onComplete) },
            onDismiss = viewModel::closeShareQrDialog
        )
    }
    if (showAccountAuthDialog) AccountAuthDialog(viewModel = viewModel, onDismiss = viewModel::closeAccountAuthDialog)
    if (showNotificationCenterDialog) NotificationCenterDialog(viewModel = viewModel, onDismiss = viewModel::closeNotificationCenter)
    if (showFeedbackForumDialog) FeedbackForumDialog(viewModel = viewModel, onDismiss = viewModel::closeFeedbackForumDialog)
    if (showThemeColorPicker) ThemeColorPickerDialog(viewModel = viewModel, onDismiss = viewModel::closeThemeColorPicker)
    if (showAppUpdateDialog) AppUpdateDialog(viewModel = viewModel, onDismiss = viewModel::closeAppUpdateDialog)
    if (showOfflineSyncDialog) OfflineSyncDialog(viewModel = viewModel, onDismiss = viewModel::closeOfflineSyncDialog)
    if (showCybersecurityDialog) CybersecurityCenterDialog(viewModel = viewModel, onDismiss = viewModel::closeCybersecurityDialog)
    if (showAdminBankAccountDialog) AdminBankAccountDialog(viewModel = viewModel, onDismiss = viewModel::closeAdminBankAccountDialog)
}

/**
 * Title with the current area, the notification bell with the unread count, the account entry
 * while nobody is signed in, and the overflow menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTopBar(viewModel: MainViewModel, currentRole: UserRole, isDirector: Boolean) {
    val currentAccount by viewModel.currentAccount.collectAsState()
    val unreadNotificationCount by viewModel.unreadNotificationCount.collectAsState()
    var menuExpanded by remember { mutableStateOf(false) }
    TopAppBar(
        title = {
            Column(modifier = Modifier.clickable { viewModel.navigateToHome() }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("app_title"), fontWeight = FontWeight.ExtraBold, color = SoluNavy)
                    Spacer(Modifier.width(6.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primaryContainer, content = topZeroCommissionLabel)
                }
                Text(
                    text = if (isDirector) tr("role_director") else AppLocalization.roleLabel(currentRole, LocalAppLanguage.current),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        actions = {
            if (currentAccount == null) {
                TextButton(onClick = { viewModel.openAccountAuthDialog() }, modifier = Modifier.testTag("btn_account")) {
                    Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(tr("account_guest"), fontWeight = FontWeight.Bold)
                }
            }
            IconButton(onClick = { viewModel.openNotificationCenter() }, modifier = Modifier.testTag("btn_notifications")) {
                BadgedBox(badge = { if (unreadNotificationCount > 0) Badge { Text("$unreadNotificationCount") } }) {
                    Icon(Icons.Default.Notifications, contentDescription = tr("menu_alerts"))
                }
            }
            Box {
                IconButton(onClick = { menuExpanded = true }, modifier = Modifier.testTag("btn_more_options")) {
                    Box(contentAlignment = Alignment.Center, content = moreOptionsBadge)
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    OverflowMenuRows(viewModel, isDirector, signedIn = currentAccount != null, close = { menuExpanded = false })
                }
            }
        }
    )
}

/**
 * The overflow menu's rows; each closes the menu and then opens what its view-model call opens.
 * The cybersecurity, bank-account and offline-sync rows belong to the director's section.
 */
@Composable
private fun OverflowMenuRows(viewModel: MainViewModel, isDirector: Boolean, signedIn: Boolean, close: () -> Unit) {
    val isDarkMode by viewModel.isDarkMode.collectAsState()
    val pendingOfflineCount by viewModel.pendingOfflineCount.collectAsState()
    val menuText: @Composable (String) -> Unit = { key ->
        Text(tr(key), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
    }
    DropdownMenuItem(text = sosMenuRow, leadingIcon = warningIcon, onClick = { close(); viewModel.openEmergencySosDialog() })
    DropdownMenuItem(text = { menuText("menu_alerts") }, leadingIcon = { Icon(Icons.Default.Notifications, contentDescription = null) }, onClick = { close(); viewModel.openNotificationCenter() })
    DropdownMenuItem(text = { menuText("menu_calendar") }, leadingIcon = { Icon(Icons.Default.CalendarMonth, contentDescription = null) }, onClick = { close(); viewModel.openCalendarDialog() })
    DropdownMenuItem(text = { menuText("menu_forum") }, leadingIcon = forumIcon, onClick = { close(); viewModel.openFeedbackForumDialog() })
    // Language and colours are chosen in the same personalisation picker.
    DropdownMenuItem(text = { menuText("select_language") }, leadingIcon = translateIcon, onClick = { close(); viewModel.openThemeColorPicker() })
    DropdownMenuItem(text = colorsMenuText, leadingIcon = paletteIcon, onClick = { close(); viewModel.openThemeColorPicker() })
    DropdownMenuItem(
        text = { menuText(if (isDarkMode == true) "light_mode" else "dark_mode") },
        leadingIcon = { Icon(if (isDarkMode == true) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = null) },
        onClick = { close(); viewModel.toggleDarkMode() }
    )
    DropdownMenuItem(text = privacyMenuText, leadingIcon = privacyTipIcon, onClick = { close(); viewModel.openDataPrivacyDialog() })
    DropdownMenuItem(text = shareAppText, leadingIcon = qrCodeIcon, onClick = { close(); viewModel.openShareQrDialog() })
    DropdownMenuItem(text = apkUpdatesText, leadingIcon = systemUpdateIcon, onClick = { close(); viewModel.openAppUpdateDialog() })
    if (isDirector) {
        HorizontalDivider()
        Text(
            tr("menu_admin_section"),
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
        )
        DropdownMenuItem(text = cybersecurityRow, leadingIcon = securityIcon, onClick = { close(); viewModel.openCybersecurityDialog() })
        DropdownMenuItem(text = bankAccountText, leadingIcon = accountBalanceIcon, onClick = { close(); viewModel.openAdminBankAccountDialog() })
        DropdownMenuItem(
            text = offlineMenuText,
            leadingIcon = cloudOffIcon,
            trailingIcon = { if (pendingOfflineCount > 0) Badge { Text("$pendingOfflineCount") } },
            onClick = { close(); viewModel.openOfflineSyncDialog() }
        )
    }
    if (signedIn) {
        HorizontalDivider()
        // A client whose identity data is not yet checked verifies it in the account dialog.
        val account by viewModel.currentAccount.collectAsState()
        if (account?.role == "CLIENT" && account?.isClientAutoVerified == false) {
            DropdownMenuItem(text = { Text("Verificar mis datos") }, leadingIcon = { Icon(Icons.Default.AccountCircle, contentDescription = null) }, onClick = { close(); viewModel.openAccountAuthDialog() })
        }
        DropdownMenuItem(text = logoutText, leadingIcon = logoutIcon, onClick = { close(); viewModel.logout() })
    }
}

/**
 * The client's bottom navigation; the index of each entry is its b2cTab value.
 */
@Composable
private fun B2cBottomBar(viewModel: MainViewModel, b2cTab: Int) {
    val conversations by viewModel.conversationsList.collectAsState()
    val unreadMessages = conversations.sumOf { it.unreadCount }
    NavigationBar {
        NavigationBarItem(selected = b2cTab == 0, onClick = { viewModel.setB2cTab(0) }, icon = exploreIcon, label = exploreLabel)
        NavigationBarItem(selected = b2cTab == 1, onClick = { viewModel.setB2cTab(1) }, icon = radarIcon, label = radarLabel)
        NavigationBarItem(selected = b2cTab == 2, onClick = { viewModel.setB2cTab(2) }, icon = quotesIcon, label = quotesLabel)
        NavigationBarItem(
            selected = b2cTab == 3,
            onClick = { viewModel.setB2cTab(3) },
            icon = { BadgedBox(badge = { if (unreadMessages > 0) Badge { Text("$unreadMessages") } }, content = messagesIcon) },
            label = messagesLabel
        )
        NavigationBarItem(selected = b2cTab == 4, onClick = { viewModel.setB2cTab(4) }, icon = solubotIcon, label = solubotLabel)
    }
}

/**
 * The director's switch between the three areas; switchRole itself refuses anyone else.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AreaSwitcher(viewModel: MainViewModel, currentRole: UserRole) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        listOf(
            UserRole.B2C_CLIENT to "client_area",
            UserRole.B2B_PRO to "pro_area",
            UserRole.EXECUTIVE_DASHBOARD to "admin_area"
        ).forEach { (role, key) ->
            FilterChip(
                selected = currentRole == role,
                onClick = { viewModel.switchRole(role) },
                label = { Text(tr(key)) },
                modifier = Modifier.testTag("chip_area_${role.name}")
            )
        }
    }
}

/**
 * A newer release found by the update check: its version or the updater's status, the install
 * button (the automatic installer, with its progress) and the hide button.
 */
@Composable
private fun AppUpdateBanner(viewModel: MainViewModel) {
    val release by viewModel.availableAppUpdate.collectAsState()
    val statusMessage by viewModel.autoUpdateStatusMessage.collectAsState()
    val isAutoUpdating by viewModel.isAutoUpdating.collectAsState()
    val progress by viewModel.autoUpdateProgress.collectAsState()
    val context = LocalContext.current
    val available = release ?: return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("banner_app_update"),
        shape = RoundedCornerShape(10.dp),
        color = SoluBlueContainer
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = statusMessage ?: "Nueva versión v${available.versionName} disponible.",
                    style = MaterialTheme.typography.labelMedium,
                    color = SoluOnBlueContainer,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.runAutomaticUpdateInstaller(context, available) }, enabled = !isAutoUpdating, content = installTextButtonContent)
                IconButton(onClick = { viewModel.dismissAvailableAppUpdate() }, content = hideIcon)
            }
            if (isAutoUpdating) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shown in place of an area while nobody is signed in: the prompt and the way into the account
 * dialog.
 */
@Composable
private fun LoginGate(onOpenAccount: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(tr("app_slogan"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = SoluNavy, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(tr("login_gate_prompt"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onOpenAccount, modifier = Modifier.heightIn(min = 48.dp).testTag("btn_login_gate"), colors = ButtonDefaults.buttonColors(containerColor = SoluNavy)) {
            Text(tr("mode_login"), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * While a stored session is being restored, so the signed-out gate does not flash first.
 */
@Composable
private fun RestoringSessionScreen() {
    Column(
        modifier = Modifier.fillMaxSize().testTag("screen_restoring_session"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(color = SoluNavy)
        Spacer(Modifier.height(12.dp))
        Text("Recuperando tu sesión…", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
