/*
 * Compose UI for three admin-controlled states: a dialog that shows one broadcast message, a
 * full-screen overlay that blocks the app while the maintenance lock is on, and a banner for the
 * admin panel during that lock. None of them load or store app data; they render an
 * AdminBroadcastMessage or AppMaintenanceLockState passed in and report user actions only through
 * callback parameters. The overlay is the only one with local state: whether the director login
 * panel is open, the typed email and password, password visibility and the last error. That state
 * is kept for as long as the overlay stays in composition. Which unlock action the overlay offers
 * depends on sign-in, the admin session flag and which callbacks are non-null.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one admin broadcast as a modal dialog styled by its category. The dialog has no visibility
 * state of its own, so the caller decides when it appears and must stop composing it from
 * onDismiss.
 */
@Composable
fun AdminBroadcastPopupDialog(
    broadcast: AdminBroadcastMessage,
    onDismiss: () -> Unit,
) {
    // The category is uppercased before matching, so "urgente" and "Urgente" both get the urgent
    // header. Any other value, including an empty one, falls to the generic admin header. Because
    // the block is keyed on category, the triple is rebuilt only when that field changes, not on
    // every recomposition.
    val (headerText, headerAccent, headerBg) = remember(broadcast.category) {
        when (broadcast.category.uppercase()) {
            "URGENTE" -> Triple("AVISO URGENTE", Color(0xFFDC2626), Color(0xFFFEE2E2))
            "CORRECCION" -> Triple("CORRECCIÓN / MEJORA", Color(0xFF4F46E5), Color(0xFFE0E7FF))
            "MENCION" -> Triple("MENCIÓN OFICIAL", Color(0xFF0284C7), Color(0xFFE0F2FE))
            "MANTENIMIENTO" -> Triple("MANTENIMIENTO", Color(0xFFD97706), Color(0xFFFEF3C7))
            else -> Triple("COMUNICADO ADMIN", Color(0xFF0F766E), Color(0xFFCCFBF1))
        }
    }
    // A timestamp of zero or below is treated as not yet stamped and shown as "Ahora". Any
    // positive value is formatted as day/month/year and hours:minutes on a 24-hour clock, using
    // the device's default locale and time zone. The string is recomputed only when sentAtMillis
    // changes.
    val formattedDate = remember(broadcast.sentAtMillis) {
        if (broadcast.sentAtMillis <= 0L) "Ahora"
        else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(broadcast.sentAtMillis))
    }

    // onDismissRequest and the confirm button both call onDismiss. Tapping outside, pressing back
    // and tapping "Entendido" therefore look the same to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_admin_broadcast_popup"),
        icon = {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(headerBg),
                contentAlignment = Alignment.Center,
            ) {
                // This match uppercases the category, as the header does. The values URGENTE and
                // MANTENIMIENTO get the warning icon and everything else gets the campaign icon,
                // tinted with the header accent.
                Icon(
                    imageVector = when (broadcast.category.uppercase()) {
                        "URGENTE", "MANTENIMIENTO" -> Icons.Default.Warning
                        else -> Icons.Default.Campaign
                    },
                    contentDescription = "Mensaje del administrador",
                    modifier = Modifier.size(28.dp),
                    tint = headerAccent,
                )
            }
        },
        title = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Pill label with the category header text, drawn on the same background as the
                // icon circle so both parts of the header match.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = headerBg,
                ) {
                    Text(
                        text = headerText,
                        color = headerAccent,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Black,
                            fontSize = 10.sp,
                        ),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A blank or whitespace-only title falls back to a fixed default heading rather
                // than leaving the title line empty.
                Text(
                    text = broadcast.title.ifBlank { "Comunicado de Dirección SOLUHOGAR" },
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = soluNavy,
                    textAlign = TextAlign.Center,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The column around this box scrolls vertically, so a long message can be scrolled
                // inside the dialog's text area.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF8FAFC),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
                ) {
                    // The message is shown as-is and has no blank fallback, unlike the title. An
                    // empty message leaves an empty padded box.
                    Text(
                        text = broadcast.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF0F172A),
                        modifier = Modifier.padding(12.dp),
                    )
                }
                // SpaceBetween places the sender at the start edge and the date at the end edge of
                // the same row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // sentBy is interpolated directly, so an empty sender shows only the label.
                    Text(
                        text = "Emisor: ${broadcast.sentBy}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF64748B),
                    )
                    // Uses the remembered string from above, so "Ahora" appears here when
                    // sentAtMillis is zero or negative.
                    Text(
                        text = formattedDate,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF64748B),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("btn_dismiss_admin_broadcast"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = headerAccent),
            ) {
                Text("Entendido")
            }
        },
    )
}

/**
 * Bloqueo global de mantenimiento para clientes y pros.
 * Si [isSignedIn] y [isAdminSession], permite un desbloqueo rápido para volver al cuadro de administración.
 */
@Composable
fun MaintenanceLockOverlayScreen(
    lockState: AppMaintenanceLockState,
    isSignedIn: Boolean,
    isAdminSession: Boolean,
    onDirectorQuickUnlock: (() -> Unit)? = null,
    onSwitchAccountToAdmin: (() -> Unit)? = null,
    onDirectorLogin: ((String, String, (Boolean, String) -> Unit) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Toggled by the admin-access text button and drives the AnimatedVisibility login card. The
    // field values below live outside that card, so typed values survive hiding and reopening the
    // panel.
    var showDirectorLoginPanel by remember { mutableStateOf(false) }
    // Pre-filled with the only address that onSubmit passes on, so the director normally types
    // just the password.
    var directorEmail by remember { mutableStateOf("director@mail.example") }
    // The password is never trimmed; it reaches onDirectorLogin exactly as typed.
    var directorPassword by remember { mutableStateOf("") }
    // Only switches the password field between masked and plain rendering; the stored value is
    // unaffected.
    var showPassword by remember { mutableStateOf(false) }
    // A null value means no error text is shown. It is set by the email check or by a failed login
    // result, and cleared on any edit of either field.
    var loginFeedback by remember { mutableStateOf<String?>(null) }

    // Fills the whole available area with an opaque background, so anything drawn beneath is
    // covered while the lock is shown.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("screen_maintenance_lock"),
        color = Color(0xFF0F172A),
    ) {
        // System-bar padding comes before the scroll modifier, so the scrolling area stays clear
        // of the status and navigation bars. The later padding sits inside the scrolled content
        // and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Decorative gradient circle; the icon inside supplies the accessible label for the
            // whole badge.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(Color(0xFFF59E0B), Color(0xFFEA580C)),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Engineering,
                    contentDescription = "Aplicación en mantenimiento",
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // This badge text is fixed and does not depend on lockState.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFFEF3C7),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No contentDescription because the badge text beside it already carries the
                    // meaning.
                    Icon(
                        imageVector = Icons.Default.Build,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFFCC9306),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "MODO MANTENIMIENTO · PRERELEASE",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFFCC9306),
                            letterSpacing = 0.6.sp,
                        ),
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // A blank lock title falls back to a default heading.
            Text(
                text = lockState.title.ifBlank { "SOLUHOGAR en Mantenimiento" },
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                ),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Card grouping the lock message, the optional return-time chip, a divider and a
            // static note.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                border = BorderStroke(1.dp, Color(0xFF334155)),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A blank lock message falls back to a default text about ongoing
                    // improvements.
                    Text(
                        text = lockState.message.ifBlank {
                            "Estamos aplicando mejoras técnicas y de seguridad en SOLUHOGAR. Volveremos en breve."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFE2E8F0),
                        textAlign = TextAlign.Center,
                    )
                    // The return-time chip appears only when estimatedReturnText has
                    // non-whitespace content. The text is shown verbatim after the label, without
                    // parsing, so any wording the admin typed appears unchanged.
                    if (lockState.estimatedReturnText.isNotBlank()) {
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF0F172A),
                            border = BorderStroke(1.dp, Color(0xFF38BDF8)),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Schedule,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF38BDF8),
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = "Regreso estimado: ${lockState.estimatedReturnText}",
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    color = Color(0xFF7DD3FC),
                                )
                            }
                        }
                    }
                    HorizontalDivider(color = Color(0xFF334155))
                    // Static note. This composable has no timer or polling of its own; the lock
                    // disappears only when the caller stops composing the overlay.
                    Text(
                        text = "Tus datos, solicitudes y facturas permanecen protegidos. La app se desbloqueará automáticamente cuando el administrador finalice la intervención.",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF94A3B8),
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // The branches are tried in order and at most one action is shown. For example, if the
            // user is signed in with an admin session but onDirectorQuickUnlock is null, the first
            // branch fails, and the second fails because the session is admin. The director login
            // toggle then appears if onDirectorLogin is set. If none of the three match, no action
            // is offered at all.
            if (isSignedIn && isAdminSession && onDirectorQuickUnlock != null) {
                // Only invokes the callback; lifting the lock or navigating to the panel is up to
                // the caller.
                Button(
                    onClick = onDirectorQuickUnlock,
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 520.dp)
                        .heightIn(min = 48.dp)
                        .testTag("btn_maintenance_quick_unlock"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                ) {
                    Icon(
                        imageVector = Icons.Default.LockOpen,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Abrir Panel de Administración",
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else if (isSignedIn && !isAdminSession && onSwitchAccountToAdmin != null) {
                // Only calls onSwitchAccountToAdmin; signing out and any later login are left to
                // that callback.
                OutlinedButton(
                    onClick = onSwitchAccountToAdmin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 520.dp)
                        .heightIn(min = 48.dp)
                        .testTag("btn_maintenance_switch_admin"),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Color(0xFF64748B)),
                ) {
                    Icon(
                        imageVector = Icons.Default.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Cerrar sesión y entrar como administrador",
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else if (onDirectorLogin != null) {
                // Each tap flips both the panel's visibility and this button's label. The typed
                // email and password are kept either way.
                TextButton(
                    onClick = { showDirectorLoginPanel = !showDirectorLoginPanel },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("btn_maintenance_director_login"),
                ) {
                    Icon(
                        imageVector = Icons.Default.AdminPanelSettings,
                        contentDescription = null,
                        tint = Color(0xFF38BDF8),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = if (showDirectorLoginPanel) "Ocultar Acceso Administrador"
                        else "Acceso Exclusivo Administrador",
                        color = Color(0xFF38BDF8),
                        fontWeight = FontWeight.Bold,
                    )
                }
                // AnimatedVisibility animates the card in and out, and removes its contents from
                // composition when hidden. The field values survive because they are held in state
                // declared above it.
                AnimatedVisibility(visible = showDirectorLoginPanel) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 520.dp)
                            .padding(top = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = "Acceso de Emergencia — Dirección General",
                                style = MaterialTheme.typography.titleSmall.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                                color = soluNavy,
                            )
                            // Every edit clears loginFeedback, so an old error disappears as soon
                            // as the user changes the input.
                            OutlinedTextField(
                                value = directorEmail,
                                onValueChange = {
                                    directorEmail = it
                                    loginFeedback = null
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("input_maintenance_director_email"),
                                label = { Text("Correo de Dirección") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                singleLine = true,
                            )
                            // The trailing icon toggles showPassword, and the visual
                            // transformation follows it. Masking affects rendering only, not the
                            // value passed on submit.
                            OutlinedTextField(
                                value = directorPassword,
                                onValueChange = {
                                    directorPassword = it
                                    loginFeedback = null
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("input_maintenance_director_password"),
                                label = { Text("Contraseña") },
                                trailingIcon = {
                                    IconButton(onClick = { showPassword = !showPassword }) {
                                        // Shows VisibilityOff while the password is visible and
                                        // Visibility while it is masked. The contentDescription
                                        // stays the same in both states.
                                        Icon(
                                            imageVector = if (showPassword) Icons.Default.VisibilityOff
                                            else Icons.Default.Visibility,
                                            contentDescription = "Mostrar contraseña",
                                        )
                                    }
                                },
                                visualTransformation = if (showPassword) VisualTransformation.None
                                else PasswordVisualTransformation(),
                                singleLine = true,
                            )
                            // loginFeedback is a delegated local, which Kotlin cannot smart-cast
                            // after the null check, so orEmpty() supplies a non-null String.
                            if (loginFeedback != null) {
                                Text(
                                    text = loginFeedback.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFFDC2626),
                                )
                            }
                            // The lambda is remembered per onDirectorLogin instance. It still sees
                            // the latest email and password because it reads them through their
                            // state delegates when clicked, not when remembered.
                            val onSubmit = remember(onDirectorLogin) {
                                {
                                    // Surrounding spaces are trimmed and case is ignored in the
                                    // comparison. Any other address sets the error text and
                                    // returns without calling onDirectorLogin.
                                    val cleanEmail = directorEmail.trim()
                                    // Solo la cuenta de Dirección autorizada puede intentar el acceso.
                                    if (!cleanEmail.equals(
                                            "director@mail.example",
                                            ignoreCase = true,
                                        )
                                    ) {
                                        loginFeedback =
                                            "Solo la cuenta de Dirección autorizada puede acceder durante el mantenimiento."
                                    } else {
                                        // Receives the trimmed email, the raw password and a
                                        // result callback. On failure the callback's message
                                        // becomes the error text. On success nothing changes here,
                                        // so the caller has to lift the lock or move away from
                                        // this screen.
                                        onDirectorLogin(
                                            cleanEmail,
                                            directorPassword,
                                        ) { ok, msg ->
                                            if (!ok) loginFeedback = msg
                                        }
                                    }
                                }
                            }
                            // Runs the remembered onSubmit: the email check, then the login
                            // callback.
                            Button(
                                onClick = onSubmit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .testTag("btn_maintenance_director_submit"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = soluBlue),
                            ) {
                                Text(
                                    text = "Desbloquear como Fundador",
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Banner para el panel de administrador mientras el bloqueo de mantenimiento está activo. */
@Composable
fun AdminMaintenanceActiveBanner(
    lockState: AppMaintenanceLockState,
    onUnlockClick: () -> Unit,
) {
    // Full-width strip with a horizontal margin. It only shows lockState.title and forwards the
    // button tap, and holds no state.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("banner_admin_maintenance_active"),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFFFEE2E2),
        border = BorderStroke(1.dp, Color(0xFFEF4444)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text column all the width left after the button, so a long
            // title wraps there instead of squeezing the button. The end padding keeps a gap
            // between the text and the button.
            Row(
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    imageVector = Icons.Default.Build,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFB91C1C),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "BLOQUEO DE MANTENIMIENTO ACTIVO",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                        color = Color(0xFF991B1B),
                    )
                    // A blank title falls back to this banner's own default, which differs from
                    // the overlay's heading default.
                    Text(
                        text = lockState.title.ifBlank { "App cerrada para clientes y profesionales." },
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF7F1D1D),
                    )
                }
            }
            // Calls onUnlockClick only; what that opens or unlocks is decided by the caller.
            Button(
                onClick = onUnlockClick,
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .testTag("btn_banner_unlock_maintenance"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857)),
            ) {
                Icon(
                    imageVector = Icons.Default.LockOpen,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "Panel / Acceso",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
