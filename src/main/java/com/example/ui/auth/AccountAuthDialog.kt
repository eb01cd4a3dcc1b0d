/*
 * The account dialog: sign in with email and password (with "remember me"), register as a client
 * (the identity data is checked at once by the view model's auto-verification) or as a
 * professional in three steps (accreditation, plan, confirmation), recover a password with the
 * code sent by email, and sign in with Google or Facebook through SocialAuthManager. When the
 * providers are not configured on the device, SocialAuthManager falls back to the in-app account
 * chooser below: the email of an existing account fills the login form for its password, and an
 * unknown one goes to the view model like a provider's profile, comes back as socialPrefill and
 * fills the registration form. Opened by a signed-in client, it
 * checks the client's identity data instead. Every action reports the view model's message under
 * the form; a successful sign-in closes the dialog from the view model.
 */
package com.example.ui.auth

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.ServiceCategory
import com.example.data.model.SubscriptionTier
import com.example.ui.MainViewModel
import com.example.ui.verifyRecoveryCodeAndResetPassword
import com.example.ui.localization.tr
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy
import com.example.util.PlatformActionHelper
import kotlinx.coroutines.launch

// The forms the dialog can show; PRO_REGISTER walks through its three steps.
private enum class AuthMode { LOGIN, CLIENT_REGISTER, PRO_REGISTER, RECOVERY }

/**
 * The caller decides when the dialog shows: MainAppScreen composes it while nobody is signed in
 * or while showAccountAuthDialog is set, and onDismiss closes it there.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountAuthDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The context is what SocialAuthManager needs for both provider flows, and what
    // PlatformActionHelper uses to open the mail app in recovery.
    val context = LocalContext.current
    // Jobs launched here (the Google flow and the chooser's account lookup) belong to the dialog's
    // composition, so they are cancelled if the dialog leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // rememberedEmail and rememberEmailEnabled only seed the email field and the checkbox below.
    // The remember blocks read them once, at first composition, so later changes to these flows do
    // not overwrite what the user has typed.
    val rememberedEmail by viewModel.rememberedEmail.collectAsState()
    val rememberEmailEnabled by viewModel.rememberEmailEnabled.collectAsState()
    val socialPrefill by viewModel.socialPrefill.collectAsState()
    // account switches the whole body between the verification form for a signed-in user and the
    // sign-in and registration forms for nobody signed in.
    val account by viewModel.currentAccount.collectAsState()

    // "CLIENT" or "PRO": the tab decides which registration the mode switch opens and which role
    // a social sign-up asks for.
    var tab by remember { mutableStateOf("CLIENT") }
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    // proStep takes the values 1, 2 and 3. The step switch treats any value other than 1 or 2 as
    // the confirmation step.
    var proStep by remember { mutableStateOf(1) }
    // The last message from the view model (or a local check), shown under the form.
    var feedback by remember { mutableStateOf<String?>(null) }
    // feedbackOk only picks the colour of the feedback text: green when the last report succeeded,
    // red otherwise.
    var feedbackOk by remember { mutableStateOf(false) }
    // busy disables the action buttons while a view model call is running. It is set to true just
    // before each call and cleared only inside report, so every call that sets it must be handed
    // report, or a callback that ends in report.
    var busy by remember { mutableStateOf(false) }

    // The remembered email starts the login field only when "remember me" was left on.
    var email by remember { mutableStateOf(if (rememberEmailEnabled) rememberedEmail else "") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(rememberEmailEnabled) }
    var name by remember { mutableStateOf("") }
    // phone, dni and postalCode start from the signed-in account's stored values, so the
    // verification form opens filled. The registration forms share these same variables.
    var phone by remember { mutableStateOf(account?.phone.orEmpty()) }
    var dni by remember { mutableStateOf(account?.dni.orEmpty()) }
    var postalCode by remember { mutableStateOf(account?.postalCode.orEmpty()) }
    // All form fields live at this level rather than per mode, so switching between login,
    // registration and recovery keeps what was typed. For example, an email entered in the login
    // form is already there in recovery.
    var businessName by remember { mutableStateOf("") }
    var nifCif by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ServiceCategory.PLUMBING) }
    var insurance by remember { mutableStateOf("") }
    var license by remember { mutableStateOf("") }
    var neighborhood by remember { mutableStateOf("") }
    // The plan defaults to BASIC, so a professional who moves straight through step 2 registers
    // with that tier.
    var planTier by remember { mutableStateOf(SubscriptionTier.BASIC) }
    // recoveryCode only ever holds digits, because its field's change handler strips everything
    // else.
    var recoveryCode by remember { mutableStateOf("") }
    // recoveryCodeSent switches the recovery form from the send-code button to the
    // code-and-new-password form. It is set only after a successful send and cleared on a
    // successful reset or on going back to login.
    var recoveryCodeSent by remember { mutableStateOf(false) }
    // Shown only when the view model hands the email back (demo mode).
    var recoveryPreview by remember { mutableStateOf<String?>(null) }
    // The provider whose in-app account chooser is open, or null.
    var chooserProvider by remember { mutableStateOf<String?>(null) }

    // Texts of the local checks, read here because the click handlers run outside composition.
    val errFillEmailPass = tr("err_fill_email_pass")
    // tr is composable, so these messages are resolved during composition and captured by the
    // click lambdas below.
    val errEnterName = tr("err_enter_name")
    val errFillProFields = tr("err_fill_pro_fields")

    // report is the single result callback given to every view model action and every local check.
    // Besides showing the message, it re-enables the buttons by clearing busy.
    val report: (Boolean, String) -> Unit = { ok, msg ->
        busy = false
        feedbackOk = ok
        feedback = msg
    }

    // A social profile with no account comes back as a prefill: its data fills the registration
    // form of the tab it asked for.
    LaunchedEffect(socialPrefill) {
        // A null prefill, for example after clearSocialPrefill, returns early, so clearing the
        // prefill leaves the fields as they are rather than blanking them. The effect restarts for
        // each new prefill value.
        val prefill = socialPrefill ?: return@LaunchedEffect
        name = prefill.fullName
        email = prefill.email
        phone = prefill.phone
        password = prefill.suggestedPassword
        businessName = prefill.businessNameSuggestion
        tab = prefill.targetTab
        // Any targetTab other than "PRO" opens the client registration form.
        mode = if (prefill.targetTab == "PRO") AuthMode.PRO_REGISTER else AuthMode.CLIENT_REGISTER
        // The step goes back to 1 so that a professional prefill always starts at the
        // accreditation data, even if an earlier attempt had reached a later step.
        proStep = 1
    }

    // The current tab is passed as the role the social sign-up asks for. The view model's outcome
    // comes back through report, which clears busy again.
    val signInWithProfile: (SocialAuthProfile) -> Unit = { profile ->
        busy = true
        viewModel.handleSocialAuthProfile(profile, tab, report)
    }

    // usePlatformDefaultWidth = false drops the platform's default dialog width, so the Surface's
    // fillMaxWidth and 16 dp padding decide the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .testTag("dialog_account_auth"),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            // The column scrolls because the professional step 1 form alone holds ten fields and a
            // row of category chips.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    tr("app_title"),
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
                    color = soluNavy
                )
                Text(tr("login_subtitle_brand"), style = MaterialTheme.typography.labelMedium, color = soluBlue)
                Text(tr("login_gate_prompt"), style = MaterialTheme.typography.bodySmall)

                // Copying the delegated account into a local val lets the null check smart-cast it
                // for the rest of the branch.
                val signedIn = account
                if (signedIn != null) {
                    // A signed-in client comes here to have the identity data checked (the menu's
                    // verification row); other sessions only see who is signed in.
                    Text("${signedIn.name} • ${signedIn.email}", fontWeight = FontWeight.Bold)
                    // Only the role "CLIENT" gets the verification fields. Professional and admin
                    // sessions see just their name and email line and the close button.
                    if (signedIn.role == "CLIENT") {
                        Text(tr("auto_verification_badge"), style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
                        AuthField(dni, { dni = it }, tr("field_dni"), "input_verify_dni")
                        AuthField(phone, { phone = it }, tr("field_phone"), "input_verify_phone", KeyboardType.Phone)
                        AuthField(postalCode, { postalCode = it }, tr("field_postal_code"), "input_verify_postal_code", KeyboardType.Number)
                        // The three values go to verifyCurrentClientData exactly as typed, with no
                        // local blank check, so any validation of them happens in the view model.
                        Button(
                            onClick = {
                                busy = true
                                viewModel.verifyCurrentClientData(dni, phone, postalCode, report)
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_verify_client_data"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                        ) { Text("Verificar mis datos", fontWeight = FontWeight.Bold) }
                    }
                } else {
                    // The tabs and social buttons are hidden in recovery, which has no role
                    // choice.
                    if (mode != AuthMode.RECOVERY) {
                        // Any tab value other than "CLIENT" selects index 1.
                        TabRow(selectedTabIndex = if (tab == "CLIENT") 0 else 1) {
                            // Switching tabs only swaps the registration form when one is open. In
                            // login mode the tab changes just the texts and the role that social
                            // sign-up asks for.
                            Tab(
                                selected = tab == "CLIENT",
                                onClick = {
                                    tab = "CLIENT"
                                    if (mode == AuthMode.PRO_REGISTER) mode = AuthMode.CLIENT_REGISTER
                                },
                                text = { Text(tr("tab_client")) }
                            )
                            Tab(
                                selected = tab == "PRO",
                                onClick = {
                                    tab = "PRO"
                                    if (mode == AuthMode.CLIENT_REGISTER) mode = AuthMode.PRO_REGISTER
                                },
                                text = { Text(tr("tab_pro")) }
                            )
                        }
                        // Social sign-in: the provider's own flow when configured, otherwise the
                        // in-app chooser.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // The Google flow runs inside a launched coroutine. A found
                                    // profile goes through signInWithProfile, an unconfigured
                                    // provider opens the in-app chooser, and a cancellation is
                                    // reported as a failure.
                                    SocialAuthManager.signInWithGoogle(
                                        context = context,
                                        onSuccess = signInWithProfile,
                                        onShowInAppAccountChooser = { chooserProvider = SocialAuthManager.PROVIDER_GOOGLE },
                                        onCancelled = { report(false, "Inicio de sesión con Google cancelado.") }
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_auth_google"),
                            shape = RoundedCornerShape(10.dp)
                        ) { Text(tr("continue_with_google")) }
                        // The Facebook call needs no coroutine here. Its trailing lambda only
                        // opens the in-app chooser for Facebook, and no success or cancel callback
                        // is passed, so no result reaches report from this button.
                        OutlinedButton(
                            onClick = {
                                SocialAuthManager.launchFacebookOAuthOrFallback(context) {
                                    chooserProvider = SocialAuthManager.PROVIDER_FACEBOOK
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_auth_facebook"),
                            shape = RoundedCornerShape(10.dp)
                        ) { Text(tr("continue_with_facebook")) }
                        Text(tr("or_with_email"), style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
                    }

                    // The autofill banner shows only on the two registration forms, and only while
                    // a social prefill is held.
                    if (socialPrefill != null && mode != AuthMode.LOGIN && mode != AuthMode.RECOVERY) {
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFE0F2FE)),
                            border = BorderStroke(1.dp, soluBlue)
                        ) {
                            Text(
                                tr("social_autofill_banner"),
                                modifier = Modifier.padding(10.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    when (mode) {
                        // In login mode the tab changes the intro, the email label and the button
                        // text, but the same email and password state and the same login call
                        // serve both roles.
                        AuthMode.LOGIN -> {
                            Text(
                                tr(if (tab == "PRO") "login_pro_intro" else "login_client_intro"),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The email field keeps its own keyboard type and test tag here. The
                            // registration and recovery forms bind the same email variable under
                            // different tags.
                            AuthField(email, { email = it }, tr(if (tab == "PRO") "field_pro_email" else "field_email"), "input_auth_email", KeyboardType.Email)
                            AuthField(password, { password = it }, tr("field_password"), "input_auth_password", KeyboardType.Password, secret = true)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = rememberMe,
                                    onCheckedChange = { rememberMe = it },
                                    modifier = Modifier.testTag("check_remember_me")
                                )
                                Text(tr("remember_me"), style = MaterialTheme.typography.bodySmall)
                            }
                            // The only local check is that email and password are not blank. A
                            // value of only spaces counts as blank, so "   " is rejected here
                            // without reaching the view model.
                            Button(
                                onClick = {
                                    if (email.isBlank() || password.isBlank()) {
                                        // busy is already false on this path, and going through
                                        // report keeps the feedback handling in one place.
                                        report(false, errFillEmailPass)
                                    } else {
                                        busy = true
                                        // The untrimmed fields and the checkbox value are passed
                                        // on, and the outcome returns through report.
                                        viewModel.login(email, password, rememberMe, report)
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_auth_login"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                            ) { Text(tr(if (tab == "PRO") "btn_login_pro" else "btn_login_client"), fontWeight = FontWeight.Bold) }
                            // Only the mode and the message change, so the email already typed
                            // carries over into the recovery form.
                            TextButton(
                                onClick = {
                                    mode = AuthMode.RECOVERY
                                    feedback = null
                                },
                                modifier = Modifier.testTag("btn_auth_forgot_password")
                            ) { Text(tr("forgot_password")) }
                            // Which registration form opens depends on the tab. proStep is reset
                            // so a professional always starts at step 1 from here.
                            TextButton(
                                onClick = {
                                    mode = if (tab == "PRO") AuthMode.PRO_REGISTER else AuthMode.CLIENT_REGISTER
                                    proStep = 1
                                    feedback = null
                                },
                                modifier = Modifier.testTag("btn_auth_to_register")
                            ) {
                                // The visible text is two translated strings joined with no
                                // separator.
                                Text(tr(if (tab == "PRO") "pro_no_account_yet" else "no_account_yet") + tr("mode_register"))
                            }
                        }

                        // Client registration collects identity data up front so the view model
                        // can verify it as part of registering.
                        AuthMode.CLIENT_REGISTER -> {
                            Text(tr("register_client_intro"), style = MaterialTheme.typography.bodySmall)
                            AuthField(name, { name = it }, tr("field_full_name"), "input_register_name")
                            AuthField(email, { email = it }, tr("field_email"), "input_register_email", KeyboardType.Email)
                            AuthField(password, { password = it }, tr("field_password"), "input_register_password", KeyboardType.Password, secret = true)
                            AuthField(phone, { phone = it }, tr("field_phone"), "input_register_phone", KeyboardType.Phone)
                            AuthField(postalCode, { postalCode = it }, tr("field_postal_code"), "input_register_postal_code", KeyboardType.Number)
                            AuthField(dni, { dni = it }, tr("field_dni"), "input_register_dni")
                            Text(tr("auto_verification_badge"), style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
                            Button(
                                onClick = {
                                    when {
                                        // The checks run in order, so with both name and email
                                        // blank only the name message is shown. Phone, postal code
                                        // and DNI are not checked here at all.
                                        name.isBlank() -> report(false, errEnterName)
                                        email.isBlank() || password.isBlank() -> report(false, errFillEmailPass)
                                        else -> {
                                            busy = true
                                            // The values go to the view model untrimmed, in this
                                            // positional order.
                                            viewModel.registerClientWithAutoVerification(name, email, password, phone, dni, postalCode, report)
                                        }
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_register_client"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                            ) {
                                // The button text changes to the quick-register label while a
                                // social prefill is held, though the action is the same.
                                Text(
                                    tr(if (socialPrefill != null) "social_quick_register_btn" else "btn_register_client"),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Clearing the prefill hides the banner and the quick-register label.
                            // Because the prefill effect returns early on null, the typed fields
                            // keep their values.
                            BackToLogin(tr("has_account_already")) {
                                viewModel.clearSocialPrefill()
                                mode = AuthMode.LOGIN
                                feedback = null
                            }
                        }

                        AuthMode.PRO_REGISTER -> {
                            // Step marker: the current step is bold.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each label's index plus one is compared with proStep, so index 0
                                // is highlighted at step 1.
                                listOf("pro_step_1_label", "pro_step_2_label", "pro_step_3_label").forEachIndexed { index, key ->
                                    Text(
                                        tr(key),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = if (proStep == index + 1) FontWeight.Black else FontWeight.Normal,
                                        color = if (proStep == index + 1) soluBlue else Color(0xFF94A3B8)
                                    )
                                }
                            }
                            // Each step shows different fields, but they all write the same shared
                            // state, so going back and forth loses nothing.
                            when (proStep) {
                                1 -> {
                                    AuthField(name, { name = it }, tr("field_full_name"), "input_pro_name")
                                    AuthField(email, { email = it }, tr("field_pro_email"), "input_pro_email", KeyboardType.Email)
                                    AuthField(password, { password = it }, tr("field_password"), "input_pro_password", KeyboardType.Password, secret = true)
                                    // These labels are fixed Spanish texts rather than tr keys, so
                                    // they do not change with the app language.
                                    AuthField(businessName, { businessName = it }, "Nombre comercial *", "input_pro_business")
                                    AuthField(nifCif, { nifCif = it }, "NIF / CIF *", "input_pro_nif")
                                    AuthField(phone, { phone = it }, tr("field_phone"), "input_pro_phone", KeyboardType.Phone)
                                    AuthField(insurance, { insurance = it }, "Nº póliza responsabilidad civil *", "input_pro_insurance")
                                    AuthField(license, { license = it }, "Licencia o certificado profesional", "input_pro_license")
                                    AuthField(neighborhood, { neighborhood = it }, "Zona / barrio de servicio", "input_pro_neighborhood")
                                    AuthField(postalCode, { postalCode = it }, tr("field_postal_code"), "input_pro_postal_code", KeyboardType.Number)
                                    Text("Especialidad", style = MaterialTheme.typography.labelMedium)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Each category is a chip, and selecting one replaces the
                                        // previous choice. With no tap the category stays
                                        // PLUMBING.
                                        ServiceCategory.entries.forEach { option ->
                                            FilterChip(
                                                selected = category == option,
                                                onClick = { category = option },
                                                label = { Text(option.title) }
                                            )
                                        }
                                    }
                                    // Seven fields are required to leave step 1. License,
                                    // neighborhood and postal code are optional, so a blank
                                    // license alone still passes, while a blank insurance number
                                    // keeps the user on step 1 with the error.
                                    Button(
                                        onClick = {
                                            val required = listOf(name, email, password, businessName, nifCif, phone, insurance)
                                            if (required.any { it.isBlank() }) {
                                                report(false, errFillProFields)
                                            } else {
                                                // Any earlier error is cleared when moving on, so it
                                                // does not linger on the plan step.
                                                feedback = null
                                                proStep = 2
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_pro_next_plan"),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                    ) { Text(tr("btn_next_plan")) }
                                }
                                2 -> {
                                    // One chip is drawn per tier, in the enum's declared order,
                                    // with the title, price and commission text of that tier's
                                    // config from the view model.
                                    SubscriptionTier.entries.forEach { tier ->
                                        val plan = viewModel.getPlanConfig(tier)
                                        FilterChip(
                                            selected = planTier == tier,
                                            onClick = { planTier = tier },
                                            modifier = Modifier.fillMaxWidth().testTag("chip_pro_plan_${tier.name}"),
                                            label = {
                                                Column(modifier = Modifier.padding(vertical = 6.dp)) {
                                                    Text("${plan.title} (${tier.name})", fontWeight = FontWeight.Bold)
                                                    Text(plan.priceWithDurationLabel(), style = MaterialTheme.typography.labelSmall)
                                                    Text(plan.commissionDescription, style = MaterialTheme.typography.labelSmall)
                                                }
                                            }
                                        )
                                    }
                                    // Step 2 has no check of its own, because a tier is always
                                    // selected.
                                    Button(
                                        onClick = { proStep = 3 },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_pro_next_complete"),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                    ) { Text(tr("btn_next_complete")) }
                                    // Going back only changes the step, so the step 1 fields keep
                                    // their values.
                                    TextButton(onClick = { proStep = 1 }) { Text(tr("btn_back")) }
                                }
                                else -> {
                                    // The summary echoes the chosen business, category title, tier
                                    // and contact data before submitting.
                                    Text(
                                        "$businessName • ${category.title} • ${planTier.name}\n$name • $email • $phone",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // The category is sent as its id string rather than the enum,
                                    // and the outcome returns through report.
                                    Button(
                                        onClick = {
                                            busy = true
                                            viewModel.registerProfessional(
                                                name = name,
                                                email = email,
                                                password = password,
                                                businessName = businessName,
                                                nifCif = nifCif,
                                                category = category.id,
                                                liabilityInsuranceNumber = insurance,
                                                licenseOrCertificate = license,
                                                phone = phone,
                                                neighborhood = neighborhood,
                                                planTier = planTier,
                                                postalCode = postalCode,
                                                onResult = report
                                            )
                                        },
                                        enabled = !busy,
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_register_pro"),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                    ) { Text(tr("mode_register"), fontWeight = FontWeight.Bold) }
                                    // Going back to step 2 keeps the chosen tier selected.
                                    TextButton(onClick = { proStep = 2 }) { Text(tr("btn_back")) }
                                }
                            }
                            // Leaving the professional flow clears any prefill and returns to
                            // login, keeping proStep as it was. The next entry into registration
                            // from login resets it to 1.
                            BackToLogin(tr("pro_has_account")) {
                                viewModel.clearSocialPrefill()
                                mode = AuthMode.LOGIN
                                feedback = null
                            }
                        }

                        // Recovery has two phases, and recoveryCodeSent chooses between them:
                        // request a code by email, then enter the code with a new password.
                        AuthMode.RECOVERY -> {
                            Text(tr("recovery_title"), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                            Text(tr("recovery_intro"), style = MaterialTheme.typography.bodySmall)
                            AuthField(email, { email = it }, tr("field_email"), "input_recovery_email", KeyboardType.Email)
                            // sendCode serves both the first send and the resend. On each callback
                            // the preview is replaced by the dispatch body, or set to null when
                            // there is none, so an earlier preview never outlives a later send.
                            val sendCode = {
                                busy = true
                                viewModel.requestPasswordRecoveryEmail(email) { ok, msg, dispatch ->
                                    report(ok, msg)
                                    if (ok) recoveryCodeSent = true
                                    recoveryPreview = dispatch?.body
                                }
                            }
                            // Before a successful send only the email field and this button are
                            // shown.
                            if (!recoveryCodeSent) {
                                Button(
                                    onClick = sendCode,
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_recovery_send_code"),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                ) { Text(tr("recovery_send_code_btn")) }
                            } else {
                                Text(tr("recovery_email_sent_title"), fontWeight = FontWeight.Bold, color = Color(0xFF047857))
                                // The preview card appears only when the view model handed back a
                                // dispatch with a body.
                                recoveryPreview?.let { body ->
                                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC))) {
                                        Text(body, modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The selector intent asks the system for the main screen of
                                    // an app in the email category. safeStartActivity is given the
                                    // message to show when no such app exists.
                                    OutlinedButton(onClick = {
                                        val mailApp = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                        PlatformActionHelper.safeStartActivity(context, mailApp, "No hay ninguna app de correo instalada.")
                                    }) { Text(tr("recovery_open_mail_app")) }
                                    // Resending reuses sendCode, and busy disables it while a send
                                    // is in flight.
                                    TextButton(onClick = sendCode, enabled = !busy) { Text(tr("recovery_resend_code")) }
                                }
                                // Non-digits are dropped as they are typed, so pasting "12 34-56"
                                // stores "123456".
                                AuthField(recoveryCode, { recoveryCode = it.filter(Char::isDigit) }, tr("recovery_code_label"), "input_recovery_code", KeyboardType.Number)
                                // The new password uses the same password variable as the login
                                // form, so anything left there from a login attempt appears here.
                                AuthField(password, { password = it }, "Nueva contraseña *", "input_recovery_new_password", KeyboardType.Password, secret = true)
                                // The reset takes the same email the code was sent to, so editing
                                // the email field between send and reset changes the address
                                // checked.
                                Button(
                                    onClick = {
                                        busy = true
                                        viewModel.verifyRecoveryCodeAndResetPassword(email, recoveryCode, password) { ok, msg ->
                                            report(ok, msg)
                                            // On failure everything stays as typed, so the user
                                            // can correct the code and retry.
                                            if (ok) {
                                                // Back to the login form with the email kept and the
                                                // new password to type.
                                                recoveryCodeSent = false
                                                // The code and password are cleared so that neither
                                                // is offered again in the login form.
                                                recoveryCode = ""
                                                password = ""
                                                mode = AuthMode.LOGIN
                                            }
                                        }
                                    },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_recovery_verify_reset"),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                ) { Text(tr("recovery_verify_reset_btn")) }
                            }
                            // An empty prompt leaves only the login text on the button. Going back
                            // resets the phase but keeps recoveryPreview and recoveryCode; the
                            // preview is not shown while no code is sent, and the next send
                            // replaces it.
                            BackToLogin("") {
                                recoveryCodeSent = false
                                mode = AuthMode.LOGIN
                                feedback = null
                            }
                        }
                    }
                }

                // The feedback line sits outside the mode branches, so it also shows in the
                // signed-in verification view and survives mode switches that do not clear it.
                feedback?.let { msg ->
                    Text(
                        msg,
                        modifier = Modifier.testTag("text_auth_feedback"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (feedbackOk) Color(0xFF047857) else Color(0xFFDC2626)
                    )
                }
                // The close button calls onDismiss directly, the same as dismissing the dialog
                // from outside.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(tr("close")) }
            }
        }
    }

    // The chooser is composed beside the main Dialog rather than inside it, and it shows whenever
    // a provider callback has set chooserProvider. Closing or choosing sets it back to null, which
    // removes it.
    chooserProvider?.let { provider ->
        SocialAccountChooserDialog(
            provider = provider,
            onChoose = { profile ->
                chooserProvider = null
                scope.launch {
                    // The chooser proves no account, so an existing one (or a seed account that
                    // sign-in would create) fills the login form, and signing in takes its password.
                    val chosenEmail = profile.email.trim()
                    // The email is trimmed before the lookup. If no account is found, the seed
                    // fallback runs with the current demo-mode flag.
                    val existing = viewModel.repository.getAccountByEmail(chosenEmail)
                        ?: viewModel.repository.ensureSeedAccountMaterialized(chosenEmail, viewModel.isDemoModeEnabled.value)
                    // With no account under that email, the profile is treated like a provider's
                    // result and sent to the view model with the current tab, which can come back
                    // as a registration prefill.
                    if (existing == null) {
                        signInWithProfile(profile)
                    } else {
                        // An existing account only prefills email and name. The password field is
                        // left as it was, so the user still has to type the account's password.
                        email = profile.email
                        name = profile.fullName
                        mode = AuthMode.LOGIN
                        feedback = null
                    }
                }
            },
            onDismiss = { chooserProvider = null }
        )
    }
}

/**
 * AuthField is the single-line outlined field used by every form here. The tag becomes the test
 * tag, and secret masks the text with dots.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        shape = RoundedCornerShape(10.dp)
    )
}

/**
 * Every use shares the test tag "btn_auth_to_login", but only one is on screen at a time because
 * each sits in a different mode branch.
 */
@Composable
private fun BackToLogin(prompt: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.testTag("btn_auth_to_login")) {
        Text(prompt + tr("mode_login"))
    }
}

/**
 * The in-app account chooser that SocialAuthManager falls back to when the provider's own flow is
 * not configured: the user gives the name and email of the provider account, and the result is
 * handed on to onChoose.
 */
@Composable
private fun SocialAccountChooserDialog(
    provider: String,
    onChoose: (SocialAuthProfile) -> Unit,
    onDismiss: () -> Unit
) {
    // The chooser's fields are remembered inside the chooser itself, so each time it is removed
    // and shown again they start empty.
    var chooserName by remember { mutableStateOf("") }
    var chooserEmail by remember { mutableStateOf("") }
    // Any provider value other than the Google constant is labelled Facebook.
    val label = if (provider == SocialAuthManager.PROVIDER_GOOGLE) "Google" else "Facebook"
    // Continue stays disabled until the email contains "@". The name may be left blank, and both
    // values are trimmed before the profile is built.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_social_chooser"),
        title = { Text("Elegir cuenta de $label") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // These fields use their own test tags, so tests can tell them apart from the main
                // dialog's name and email fields.
                AuthField(chooserName, { chooserName = it }, tr("field_full_name"), "input_social_name")
                AuthField(chooserEmail, { chooserEmail = it }, tr("field_email"), "input_social_email", KeyboardType.Email)
            }
        },
        confirmButton = {
            Button(
                onClick = { onChoose(SocialAuthProfile(provider = provider, fullName = chooserName.trim(), email = chooserEmail.trim())) },
                enabled = chooserEmail.contains("@"),
                modifier = Modifier.testTag("btn_social_choose"),
                colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
            ) { Text("Continuar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
