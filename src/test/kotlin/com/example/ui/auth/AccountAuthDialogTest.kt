/*
 * Drives the account dialog on a real Compose screen the way a user would. Each test gets an
 * AccountSession, which launches MainActivity and holds its MainViewModel, and closeActivities in
 * @After closes that activity again. A test taps tagged buttons, fills fields with typeText, and
 * waits with settleUntil until the screen or the view model shows the outcome. Accounts come from
 * s.client or uniqueEmail, so tests never share an email in the database that outlives them.
 * Assertions check both the visible texts and the account row that the repository stores.
 */
package com.example.ui.auth

import com.example.clickTag
import com.example.closeActivities
import com.example.clickText
import com.example.data.model.UserRole
import com.example.hasTag
import com.example.screenTexts
import com.example.settleUntil
import com.example.ui.verifyRecoveryCodeAndResetPassword
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account dialog, opened from the signed-out screen and driven as a user would (B1 to B7). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountAuthDialogTest {
    /**
     * Created once per test instance, so each test launches its own activity.
     */
    private val s = AccountSession()

    @After
    fun close() = closeActivities()

    /**
     * Needs the signed-out screen, because the gate button only exists when nobody is signed in.
     */
    private fun openDialog() {
        clickTag("btn_login_gate")
        assertTrue(hasTag("dialog_account_auth"))
    }

    /**
     * Reads the stored row directly; it is null when no account has that email.
     */
    private fun account(email: String) = runBlocking { s.vm.repository.getAccountByEmail(email) }

    @Test
    fun signInRefusesWrongPasswordAndAcceptsRightOne() { // B1
        val client = s.client()
        openDialog()
        typeText("input_auth_email", client.email)
        typeText("input_auth_password", "otra-clave")
        clickTag("btn_auth_login")
        // Matches the start of the message, so any detail that follows it does not matter.
        settleUntil(what = "refusal") { screenTexts().any { it.startsWith("Contraseña incorrecta") } }
        assertNull(s.vm.currentAccount.value)

        typeText("input_auth_password", AccountSession.PASSWORD)
        // Remember-me is ticked before the second attempt, and the final assertion expects
        // rememberedEmail to equal the signed-in email.
        clickTag("check_remember_me")
        clickTag("btn_auth_login")
        settleUntil(what = "sign-in") { s.vm.currentAccount.value?.email == client.email }
        assertFalse(hasTag("dialog_account_auth"))
        assertEquals(client.email, s.vm.rememberedEmail.value)
    }

    @Test
    fun clientRegistersAndIsVerifiedAutomatically() { // B3
        val email = AccountSession.uniqueEmail("cliente")
        openDialog()
        clickTag("btn_auth_to_register")
        // The form is still empty, so this press only shows the name message and creates no
        // account.
        clickTag("btn_register_client") // no name: refused before the view model
        assertTrue(screenTexts().contains("Por favor introduce tu nombre."))
        typeText("input_register_name", "Lucía Gómez Ruiz")
        typeText("input_register_email", email)
        typeText("input_register_password", "Clave-Nueva-9")
        typeText("input_register_phone", "612345678")
        typeText("input_register_postal_code", "28010")
        typeText("input_register_dni", "12345678Z")
        clickTag("btn_register_client")
        settleUntil(what = "registration") { s.vm.currentAccount.value?.email == email }
        // The stored row, not just the view model, must show the client role and the automatic
        // verification.
        val stored = account(email)!!
        assertEquals("CLIENT", stored.role)
        assertTrue(stored.isClientAutoVerified)
    }

    @Test
    fun professionalRegistersInThreeSteps() { // B4
        val email = AccountSession.uniqueEmail("pro")
        openDialog()
        clickText("Profesional")
        clickTag("btn_auth_to_register")
        // Step 1 still holds the business field after this press, which shows the incomplete
        // accreditation kept the form on that step.
        clickTag("btn_pro_next_plan") // accreditation incomplete: stays on step 1
        assertTrue(hasTag("input_pro_business"))
        typeText("input_pro_name", "Marcos Vidal")
        typeText("input_pro_email", email)
        typeText("input_pro_password", "Clave-Pro-7")
        typeText("input_pro_business", "Vidal Electricidad")
        typeText("input_pro_nif", "B12345674")
        typeText("input_pro_phone", "622334455")
        typeText("input_pro_insurance", "RC-998877")
        clickText("Electricidad")
        clickTag("btn_pro_next_plan")
        clickTag("chip_pro_plan_PREMIUM")
        clickTag("btn_pro_next_complete")
        clickTag("btn_register_pro")
        settleUntil(what = "pro registration") { s.vm.currentAccount.value?.email == email }
        val stored = account(email)!!
        assertEquals("PRO", stored.role)
        assertEquals("electricity", stored.category)
        assertEquals(UserRole.B2B_PRO, s.vm.currentRole.value)
    }

    @Test
    fun recoveryCodeIsAcceptedOnceAndRefusedWhenWrongOrExpired() { // B6
        val client = s.client()
        openDialog()
        clickTag("btn_auth_forgot_password")
        typeText("input_recovery_email", client.email)
        clickTag("btn_recovery_send_code")
        // Codes are keyed by the lowercased email, so the lookup below must lowercase it too.
        settleUntil(what = "code") { s.vm.activeRecoveryCodes.containsKey(client.email.lowercase()) }
        val dispatch = s.vm.activeRecoveryCodes.getValue(client.email.lowercase())

        // Picks a code that can never match: if the real code is 111111 the test types 222222,
        // otherwise it types 111111.
        val wrong = if (dispatch.code == "111111") "222222" else "111111"
        typeText("input_recovery_code", wrong)
        typeText("input_recovery_new_password", "Nueva-Clave-5")
        clickTag("btn_recovery_verify_reset")
        settleUntil(what = "wrong code refused") { screenTexts().contains("El código de verificación introducido no es correcto.") }

        // A single wrong attempt must not end the code, so the real code still resets the password
        // here.
        typeText("input_recovery_code", dispatch.code)
        clickTag("btn_recovery_verify_reset")
        // A successful reset returns to the login form, and signing in with the new password
        // proves the change was saved.
        settleUntil(what = "reset") { hasTag("btn_auth_login") }
        s.signIn(client.email, "Nueva-Clave-5")
        s.vm.logout()

        // The code was used up; a new one that has run out is refused too.
        var result: Pair<Boolean, String>? = null
        // Calls the view model directly instead of using the dialog; the same code, already used
        // once, must be refused.
        s.vm.verifyRecoveryCodeAndResetPassword(client.email, dispatch.code, "Otra-Clave-6") { ok, msg -> result = ok to msg }
        settleUntil(what = "reuse refused") { result != null }
        assertFalse(result!!.first)
        // Puts the code back with an expiry 1 ms in the past, which should give the expired
        // message.
        s.vm.activeRecoveryCodes[client.email.lowercase()] = dispatch.copy(expiresAtMillis = System.currentTimeMillis() - 1)
        result = null
        s.vm.verifyRecoveryCodeAndResetPassword(client.email, dispatch.code, "Otra-Clave-6") { ok, msg -> result = ok to msg }
        settleUntil(what = "expired refused") { result != null }
        assertEquals(false to "El código de verificación ha caducado. Solicita un nuevo envío.", result)

        // Three wrong codes end a code, so it cannot be found by trying.
        s.vm.activeRecoveryCodes[client.email.lowercase()] = dispatch
        listOf(wrong, wrong, wrong, dispatch.code).forEach { code ->
            result = null
            s.vm.verifyRecoveryCodeAndResetPassword(client.email, code, "Otra-Clave-6") { ok, msg -> result = ok to msg }
            settleUntil(what = "attempt $code") { result != null }
        }
        // After three wrong tries, even the correct fourth code finds no active code.
        assertEquals(false to "No hay ningún código activo para este correo. Solicita uno nuevo.", result)
    }

    @Test
    fun socialSignInPrefillsUnknownAccountAndSignsInKnownOne() { // B2
        val email = AccountSession.uniqueEmail("social")
        openDialog()
        clickTag("btn_auth_facebook")
        assertTrue(hasTag("dialog_social_chooser"))
        typeText("input_social_name", "Irene Campos")
        typeText("input_social_email", email)
        clickTag("btn_social_choose")
        settleUntil(what = "prefill") { s.vm.socialPrefill.value?.email == email }
        // The unknown email leads to the registration form, filled with the chooser's name and
        // email.
        assertEquals(email, fieldText("input_register_email"))
        assertEquals("Irene Campos", fieldText("input_register_name"))

        val known = s.client()
        // Goes back to the login form before opening the chooser again with a known email.
        clickTag("btn_auth_to_login")
        clickTag("btn_auth_facebook")
        typeText("input_social_email", known.email)
        clickTag("btn_social_choose")
        // The chooser proves no account: a known one only fills the login form, for its password.
        settleUntil(what = "login form") { fieldText("input_auth_email") == known.email }
        assertNull(s.vm.currentAccount.value)
        typeText("input_auth_password", AccountSession.PASSWORD)
        clickTag("btn_auth_login")
        settleUntil(what = "sign-in") { s.vm.currentAccount.value?.email == known.email }
    }

    @Test
    fun googleButtonWithoutClientIdOpensTheAccountChooser() { // B2
        openDialog()
        clickTag("btn_auth_google")
        // Pressing Google is expected to reach the same chooser dialog that Facebook opens.
        settleUntil(what = "chooser") { hasTag("dialog_social_chooser") }
    }

    @Test
    fun signedInClientVerifiesIdentityData() { // B5
        val client = s.client("Pablo Ortiz Sanz")
        s.signIn(client.email)
        clickTag("btn_more_options")
        clickText("Verificar mis datos")
        typeText("input_verify_dni", "87654321X")
        typeText("input_verify_phone", "633445566")
        typeText("input_verify_postal_code", "28010")
        clickTag("btn_verify_client_data")
        // Polls the stored row, because the saved DNI can only be checked once verification has
        // been written.
        settleUntil(what = "verification") { account(client.email)?.isClientAutoVerified == true }
        assertEquals("87654321X", account(client.email)!!.dni)
    }

    @Test
    fun logoutFromMenuReturnsToSignedOutScreen() { // B7
        val client = s.client()
        s.signIn(client.email)
        clickTag("btn_more_options")
        clickText("Cerrar Sesión")
        settleUntil(what = "logout") { s.vm.currentAccount.value == null }
        // Signing out brings back the signed-out screen and its gate button.
        assertTrue(hasTag("btn_login_gate"))
    }
}
