/*
 * Drives the dialogs of the overflow menu and the top bar through an AccountSession:
 * notifications, the forum, personalisation, app updates, the offline queue, integrations,
 * cybersecurity, the bank account, privacy and sharing. Each test signs in as a client, as the
 * director or not at all. It then opens a dialog with menu() or a tag, acts on it, and waits with
 * settleUntil until the repository or the view model shows the result. The repository, the offline
 * switch and the app_updates/latest document in Firestore are shared by the tests, so close resets
 * the last two and the tests match only their own records.
 */
package com.example.ui.components

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.example.R
import com.example.allNodes
import com.example.clickTag
import com.example.clickText
import com.example.closeActivities
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.hasTag
import com.example.screenTexts
import com.example.settle
import com.example.settleUntil
import com.example.ui.auth.AccountSession
import com.example.ui.auth.fieldText
import com.example.ui.auth.typeText
import com.example.ui.localization.AppLocalization
import com.example.ui.theme.AppThemePalette
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dialogs of the overflow menu and the top bar, opened and used as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SharedDialogsTest {
    /**
     * JUnit makes one instance per test, so each test has its own activity and session.
     */
    private val s = AccountSession()
    /**
     * A getter, so the repository is always read through the session's view model.
     */
    private val repo get() = s.vm.repository

    // The offline switch and the cloud stand-in outlive a test: both are put back.
    @After
    fun close() {
        // The activities end first, then the simulated offline state is cleared and the release
        // document the update test publishes is deleted, so later tests start online and with no
        // published release.
        closeActivities()
        OfflineSyncManager.setSimulatedOffline(false)
        FirebaseFirestore.getInstance(s.activity.getString(R.string.firestore_database_id))
            .collection("app_updates").document("latest").delete()
    }

    /**
     * Opens the overflow menu and then picks the row by its visible text, so a renamed row breaks
     * every test that uses it.
     */
    private fun menu(row: String) {
        clickTag("btn_more_options")
        clickText(row)
    }

    @Test
    fun notificationCentreShowsTheClientsAlertsAndMarksThemRead() { // C19
        val client = s.client()
        s.signIn(client.email)
        // Notifications of earlier tests stay in the repository, so the count is compared with its
        // value before. Of the two sent, only the one addressed to this client by CLIENT role and
        // id should add to it.
        val before = s.vm.unreadNotificationCount.value
        runBlocking {
            repo.sendNotification("Presupuesto recibido", "Carlos te ha enviado un presupuesto.", "CLIENT", "QUOTE", client.id)
            repo.sendNotification("Solo para profesionales", "No es para ti.", "PRO", "QUOTE")
        }
        settleUntil(what = "unread count") { s.vm.unreadNotificationCount.value == before + 1 }
        clickTag("btn_notifications")
        assertTrue(screenTexts().contains("Presupuesto recibido"))
        assertFalse(screenTexts().contains("Solo para profesionales"))
        // Tapping the alert marks it read, which brings the unread count back to its earlier
        // value.
        clickText("Presupuesto recibido")
        settleUntil(what = "read") {
            runBlocking { repo.getAllNotifications().first() }.first { it.targetUserId == client.id }.isRead
        }
        assertEquals(before, s.vm.unreadNotificationCount.value)
    }

    @Test
    fun forumPostIsPublishedAndUpvoted() { // C22
        val client = s.client()
        s.signIn(client.email)
        menu("Foro: Bugs y Opiniones")
        // The "Sugerencia" chip is stored as the SUGGESTION category, and the post's author is the
        // signed-in client's email.
        clickText("Sugerencia")
        typeText("input_forum_title", "Modo oscuro en el radar")
        typeText("input_forum_description", "El mapa del radar se ve muy claro de noche.")
        clickTag("btn_forum_submit")
        settleUntil(what = "post") { runBlocking { repo.getAllForumPosts().first() }.any { it.title == "Modo oscuro en el radar" } }
        val post = runBlocking { repo.getAllForumPosts().first() }.first { it.title == "Modo oscuro en el radar" }
        assertEquals("SUGGESTION", post.category)
        assertEquals(client.email, post.authorEmail)
        settleUntil(what = "post on screen") { hasTag("btn_forum_upvote_${post.id}") }
        assertFalse(hasTag("btn_forum_reply_${post.id}")) // moderation is the director's
        // A new post starts with no votes, so a single upvote must bring it to 1.
        clickTag("btn_forum_upvote_${post.id}")
        settleUntil(what = "upvote") { runBlocking { repo.getAllForumPosts().first() }.first { it.id == post.id }.upvotes == 1 }
    }

    @Test
    fun directorRepliesToAndDeletesForumPosts() { // E13
        val post = runBlocking {
            // Submitted through the repository under an unrelated client, so the director finds it
            // already listed.
            repo.submitForumPost("usr_x", "Rosa", "rosa@correo.example", "CLIENT", "BUG", "HIGH", "Chat", "No llegan mensajes", "Los mensajes tardan horas.", "")
        }
        s.signInDirector()
        menu("Foro: Bugs y Opiniones")
        settleUntil(what = "post on screen") { hasTag("btn_forum_reply_${post.id}") }
        // Picking "Resuelto" before replying stores the RESOLVED status together with the reply
        // text.
        clickText("Resuelto")
        typeText("input_forum_reply_${post.id}", "Corregido en la versión 2.1.")
        clickTag("btn_forum_reply_${post.id}")
        settleUntil(what = "reply") {
            runBlocking { repo.getAllForumPosts().first() }.first { it.id == post.id }.let { it.status == "RESOLVED" && it.adminReply == "Corregido en la versión 2.1." }
        }
        // Deleting removes the post from the repository itself, not only from the screen.
        clickTag("btn_forum_delete_${post.id}")
        settleUntil(what = "deletion") { runBlocking { repo.getAllForumPosts().first() }.none { it.id == post.id } }
    }

    @Test
    fun personalisationChangesPaletteModeAndLanguage() { // C23
        menu("Personalizar Colores")
        assertTrue(hasTag("dialog_theme_color_picker"))
        clickTag("chip_mode_dark")
        clickTag("chip_language_EN")
        // The second palette, so the choice differs from the first.
        val palette = AppThemePalette.entries[1]
        // The palettes follow the five sections above them in the list.
        allNodes().last { it.config.contains(SemanticsActions.ScrollToIndex) }.config[SemanticsActions.ScrollToIndex].action!!(7)
        // Lets the scroll land before the palette chip is looked up by its tag.
        settle()
        clickTag("palette_${palette.id}")
        // The picks apply to the view model at once, before saving.
        assertEquals(palette, s.vm.currentPalette.value)
        assertEquals(true, s.vm.isDarkMode.value)
        assertEquals("EN", s.vm.appLanguage.value)
        clickTag("btn_theme_save")
        assertFalse(hasTag("dialog_theme_color_picker"))
        // Once saved, the dialog closes and the screen is drawn in English, so the login prompt is
        // looked up in AppLocalization for EN.
        assertTrue(screenTexts().contains(AppLocalization.tr("login_gate_prompt", "EN")))
    }

    @Test
    fun releasePublishedByDirectorIsFoundByTheUpdateCheck() { // E12, C25
        s.signInDirector()
        menu("Actualizaciones App (APK)")
        // The version code and name typed here are the ones the update check must then report.
        typeText("input_release_version_code", "999")
        typeText("input_release_version_name", "9.9.0")
        typeText("input_release_url", "https://descargas.example/soluhogar-9.9.0.apk")
        typeText("input_release_notes", "Mejoras del radar")
        clickTag("btn_release_publish")
        settleUntil(what = "publish") { screenTexts().any { it.startsWith("✅ Versión v9.9.0 publicada") } }
        // The check reads back the release just published.
        clickTag("btn_update_check")
        // The release found is shown; its download then fails here, with no network.
        settleUntil(what = "check") { screenTexts().contains("v9.9.0 (build 999) • Nube SoluHogar (Firestore)") }
        assertTrue(screenTexts().contains("Mejoras del radar"))
    }

    @Test
    fun pickedPackageIsReadOffTheMainThread() { // C25
        // A package with one entry, picked from storage; the stream notes the thread that reads it.
        val zip = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry("AndroidManifest.xml")); it.write("v2".toByteArray()) }
        }.toByteArray()
        // Stays null unless the stream is read, so both "never read" and "read on the main thread"
        // fail the final assertion.
        var readOnMainThread: Boolean? = null
        val uri = Uri.parse("content://downloads/public_downloads/7")
        // Robolectric returns this stream for the content URI; the overridden read notes whether
        // it runs on the main looper.
        shadowOf(s.activity.contentResolver).registerInputStream(uri, object : java.io.ByteArrayInputStream(zip) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                readOnMainThread = Looper.myLooper() == Looper.getMainLooper()
                return super.read(b, off, len)
            }
        })
        s.signInDirector()
        menu("Actualizaciones App (APK)")
        clickTag("btn_update_pick_file")
        // The file picker is taken from the started activities, and receiveResult answers it with
        // the URI as if the user had picked it.
        val picker = shadowOf(s.activity).nextStartedActivityForResult
        shadowOf(s.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        settleUntil(what = "inspection") { hasTag("text_update_status") }
        // False means the package was read on a background thread.
        assertEquals(false, readOnMainThread)
        // A package holding only one small entry is expected to be reported with problems that can
        // be fixed.
        assertTrue(screenTexts().contains("El paquete seleccionado tiene problemas que puedes corregir abajo."))
    }

    @Test
    fun offlineQueueIsShownAndSyncedOnDemand() { // A6
        // Persistence is cleared so the queue holds only the action enqueued here.
        OfflineSyncManager.resetPersistenceForTest()
        // While simulated offline, the action stays queued rather than being sent.
        OfflineSyncManager.setSimulatedOffline(true)
        OfflineSyncManager.enqueueAction(OfflineActionType.SEND_DIRECT_MESSAGE, "Mensaje a Carlos", "¿Puede venir mañana?")
        s.signInDirector()
        menu("Modo Offline & Sync")
        assertTrue(screenTexts().contains("Mensaje a Carlos"))
        assertTrue(screenTexts().contains("En cola"))
        clickTag("btn_offline_sync_now")
        // Syncing on demand must empty the queue, and the row then leaves the dialog.
        settleUntil(what = "queue drained") { s.vm.pendingOfflineCount.value == 0 }
        assertFalse(screenTexts().contains("Mensaje a Carlos"))
    }

    @Test
    fun offlineRowIsNotInAClientsMenu() { // A6
        // A signed-in client's menu has the sign-out row but not the offline row.
        s.signIn(s.client().email)
        clickTag("btn_more_options")
        assertTrue(screenTexts().contains("Cerrar Sesión"))
        assertFalse(screenTexts().contains("Modo Offline & Sync"))
    }

    @Test
    fun integrationsPanelShowsTheInspectedStatus() { // A7
        s.signInDirector()
        menu("Modo Offline & Sync")
        // The inspection runs in the background, so the test waits for a count above zero before
        // comparing the panel title with it, out of 6.
        settleUntil(what = "inspection") { s.vm.integrationsStatus.value.getActiveConnectionsCount() > 0 }
        val status = s.vm.integrationsStatus.value
        assertTrue(screenTexts().contains("Integraciones (${status.getActiveConnectionsCount()}/6 activas)"))
    }

    @Test
    fun cybersecurityCentreScansAndFiltersText() { // E3
        s.signInDirector()
        menu("Ciberseguridad & Blindaje")
        assertTrue(hasTag("dialog_cybersecurity_center"))
        // "Prueba Consulta" fills the inspection field with a sample text, which analysis must
        // report as neutralised.
        clickText("Prueba Consulta")
        assertEquals("' OR 1=1 --", fieldText("input_security_inspection"))
        clickTag("btn_security_analyze")
        assertTrue(screenTexts().any { it.contains("Intento de Inyección SQL neutralizado.") })
        // A rescan must log a SECURITY_INTEGRITY_CHECK entry in the repository.
        clickTag("btn_security_rescan")
        settleUntil(what = "integrity log") { runBlocking { repo.getAllSecurityLogs().first() }.any { it.actionType == "SECURITY_INTEGRITY_CHECK" } }
    }

    @Test
    fun bankAccountEditNeedsThePassword() { // E2
        s.signInDirector()
        menu("Cuenta Bancaria Domiciliación")
        // A wrong password keeps the edit fields hidden, so no IBAN field is shown.
        typeText("input_bank_edit_password", "no-es-la-clave")
        clickTag("btn_bank_unlock")
        assertFalse(hasTag("input_bank_iban"))
        // The second password opens the edit fields that are filled in below.
        typeText("input_bank_edit_password", "CHANGE_ME_BANK_EDIT")
        clickTag("btn_bank_unlock")
        typeText("input_bank_holder", "Soluhogar Servicios S.L.")
        typeText("input_bank_iban", "ES9121000418450200051332")
        typeText("input_bank_name", "CaixaBank")
        typeText("input_bank_bic", "CAIXESBBXXX")
        typeText("input_bank_concept", "Cuota mensual")
        clickTag("btn_bank_save")
        // Saving marks the account as configured and keeps the typed IBAN.
        settleUntil(what = "saved account") { s.vm.platformBankAccount.value?.isConfigured == true }
        assertEquals("ES9121000418450200051332", s.vm.platformBankAccount.value!!.iban)
    }

    @Test
    fun privacyDialogChangesConsentExportsDataAndRecordsErasure() { // C21
        val client = s.client()
        s.signIn(client.email)
        menu("Privacidad y RGPD")
        // The switch flips the consent value in the view model, whatever it was before.
        val marketing = s.vm.consentDirectMarketing.value
        clickTag("switch_consent_marketing")
        assertEquals(!marketing, s.vm.consentDirectMarketing.value)
        // The export copies the data as JSON to the clipboard, and it must hold the client's
        // email.
        clickTag("btn_gdpr_export")
        val clipboard = s.activity.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("\"email\": \"${client.email}\""))
        // Erasure is logged as a GDPR_ANONYMIZATION_REQUEST entry under the client's email.
        clickTag("btn_gdpr_delete")
        settleUntil(what = "erasure request") {
            runBlocking { repo.getAllSecurityLogs().first() }.any { it.actionType == "GDPR_ANONYMIZATION_REQUEST" && it.actor == client.email }
        }
    }

    @Test
    fun shareDialogSavesTheOfficialLinkAndDrawsItsQr() { // C24
        menu("Compartir App (QR Descarga)")
        typeText("input_qr_target_url", "https://www.soluhogar.example/descarga")
        // The QR code is drawn from the typed link before anything is saved.
        assertTrue(hasTag("qr_code_canvas"))
        clickTag("btn_save_official_qr_url")
        // The saved link is compared only by its prefix, the URL that was typed.
        settleUntil(what = "saved link") { s.vm.appShareConfig.value.webDownloadUrl.startsWith("https://www.soluhogar.example/descarga") }
    }
}
