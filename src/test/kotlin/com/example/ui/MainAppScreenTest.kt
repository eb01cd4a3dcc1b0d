package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.R
import com.example.clickTag
import com.example.clickText
import com.example.closeActivities
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.hasTag
import com.example.launchMainActivity
import com.example.mainViewModel
import com.example.screenTexts
import com.example.settle
import com.example.settleUntil
import com.example.ui.auth.AccountSession
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainAppScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The cloud stand-in lives as long as the FirebaseApp, which outlives a test: the lock is lifted after each.
    private val maintenanceLockDoc get() = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
        .collection("app_updates").document("maintenance_lock")

    @After
    fun tearDown() {
        closeActivities()
        maintenanceLockDoc.delete()
    }

    private fun launch(intent: Intent? = null): MainViewModel = launchMainActivity(intent).mainViewModel

    private fun MainViewModel.signIn(email: String, password: String) {
        var ok: Boolean? = null
        login(email, password) { success, _ -> ok = success }
        settleUntil(what = "login of $email") { ok != null }
        assertTrue("login of $email", ok!!)
    }

    private val notificationExtra get() = Intent(app, MainActivity::class.java).putExtra("extra_open_notification_center", true)

    // A2: a first start shows the signed-out frame with the account entry; the extra alone opens nothing.
    @Test
    fun signedOutStartShowsTheAccountEntry() {
        val vm = launch(notificationExtra)
        assertTrue(hasTag("btn_account"))
        assertTrue(screenTexts().contains("Inicia sesión o regístrate para entrar a la aplicación"))
        assertFalse(vm.showNotificationCenterDialog.value)
        clickTag("btn_account")
        assertTrue(vm.showAccountAuthDialog.value)
    }

    // A5: on API 33+ the screen asks for the notification permission that NotificationDispatcher needs.
    @Test
    fun notificationPermissionIsAskedForAtStart() {
        val activity = launchMainActivity()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    // B2: the provider's redirect resolves to MainActivity, which takes the profile it carries.
    @Test
    fun signInRedirectOpensTheAppWithItsProfile() {
        val email = AccountSession.uniqueEmail("social")
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("soluhogar://auth-callback?provider=facebook&email=$email&name=Irene%20Campos"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(redirect, 0)?.activityInfo?.name)
        val vm = launch(redirect)
        settleUntil(what = "prefill") { vm.socialPrefill.value?.email == email }

        // The link proves no account: with an account for its email, nobody is signed in.
        runBlocking { SoluhogarRepository(app).registerClientAccount("Irene Campos", email, "Clave-Segura-1") }
        closeActivities()
        val again = launch(redirect)
        settleUntil(what = "refusal") { ShadowToast.getTextOfLatestToast()?.contains("inicia sesión con tu contraseña") == true }
        assertEquals(null, again.currentAccount.value)
    }

    // A2: with a stored session the notification-centre extra opens the centre.
    @Test
    fun notificationExtraWithStoredSessionOpensTheCentre() {
        AppPreferencesManager.saveActiveSession(app, "usr_cli_demo", "cliente@demo.example", "CLIENT", UserRole.B2C_CLIENT.name)
        val vm = launch(notificationExtra)
        assertTrue(vm.showNotificationCenterDialog.value)
    }

    // B8: the director switches areas and tabs, and the frame follows; the director's menu rows open their dialogs.
    @Test
    fun directorSwitchesAreasAndTabs() {
        val vm = launch()
        vm.signIn("director@mail.example", "<DEMO_PASSWORD>")
        assertEquals(UserRole.EXECUTIVE_DASHBOARD, vm.currentRole.value)
        assertFalse(screenTexts().contains("Radar GPS"))

        clickTag("chip_area_B2C_CLIENT")
        assertEquals(UserRole.B2C_CLIENT, vm.currentRole.value)
        clickText("Radar GPS")
        assertEquals(1, vm.b2cTab.value)

        clickTag("chip_area_B2B_PRO")
        assertTrue(screenTexts().contains("GPS Ofertas"))
        assertFalse(screenTexts().contains("Radar GPS"))
        clickText("Mis Trabajos")
        assertEquals(3, vm.b2bTab.value)

        clickTag("btn_more_options")
        clickText("Cuenta Bancaria Domiciliación")
        assertTrue(vm.showAdminBankAccountDialog.value)
    }

    // The platform's maintenance lock covers the app for a signed-in client; the director works under a banner.
    @Test
    fun maintenanceLockBlocksClientsNotTheDirector() {
        // The lock as the director publishes it to the platform's cloud document, which the app observes.
        maintenanceLockDoc.set(mapOf("isLocked" to true, "title" to "Cerrado por mejoras"))
        runBlocking { SoluhogarRepository(app).registerClientAccount("Ana Pérez", "ana@correo.example", "Clave-Segura-1") }
        val vm = launch()
        vm.signIn("ana@correo.example", "Clave-Segura-1")
        assertTrue(hasTag("screen_maintenance_lock"))
        assertTrue(screenTexts().contains("Cerrado por mejoras"))
        assertFalse(hasTag("btn_more_options"))

        vm.signIn("director@mail.example", "<DEMO_PASSWORD>")
        assertFalse(hasTag("screen_maintenance_lock"))
        assertTrue(hasTag("banner_admin_maintenance_active"))
    }

    // A professional sees the pro area until the subscription falls overdue; then the area is gone.
    @Test
    fun subscriptionLockHidesTheProArea() {
        runBlocking {
            SoluhogarRepository(app).registerProfessionalAccount(
                "Luis Gil", "luis@correo.example", "Clave-Segura-1", "Gil Reformas", "12345678Z", "masonry",
                "RC-1", "", "+34600000000", "Retiro"
            )
        }
        val vm = launch()
        vm.signIn("luis@correo.example", "Clave-Segura-1")
        assertTrue(screenTexts().contains("GPS Ofertas"))

        vm.simulateSubscriptionOverdue()
        settleUntil(what = "subscription lock") { vm.isProSubscriptionLocked.value }
        assertFalse(screenTexts().contains("GPS Ofertas"))
        assertFalse(hasTag("btn_more_options"))
    }
}
