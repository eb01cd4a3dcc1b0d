/*
 * Drives the director's admin area through the UI on a phone-sized Robolectric screen, one section
 * per test, and checks each outcome both on screen and in the repository. Each test signs in
 * through the shared AccountSession, opens a section with section(), fills fields and clicks
 * buttons by test tag, then waits with settleUntil because the results appear asynchronously. The
 * repository is read through the session's view model, so the UI and the assertions see the same
 * data. Tests that need existing data, such as a client, a pending professional or disputed
 * quotes, create it through the repository or the session before the director signs in.
 */
package com.example.ui.dashboard

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.allNodes
import com.example.clickTag
import com.example.clickText
import com.example.R
import com.example.closeActivities
import com.example.data.local.SoluhogarDatabase
import com.example.data.model.UserRole
import com.example.hasTag
import com.example.screenTexts
import com.example.settleUntil
import com.example.ui.auth.AccountSession
import com.example.ui.auth.typeText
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The director's area, driven section by section as the director would (E4 to E11, E14). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExecutiveDashboardScreenTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own session.
     */
    private val s = AccountSession()
    /**
     * This is a getter, not a stored value, so it is re-read on every use and follows the
     * session's current view model.
     */
    private val repo get() = s.vm.repository

    // The cloud stand-in outlives a test: whatever the director published there is removed.
    @After
    fun close() {
        // Activities are closed first; the documents are then looked up in the Firestore instance
        // named by the app's firestore_database_id resource.
        closeActivities()
        val platform = FirebaseFirestore.getInstance(s.activity.getString(R.string.firestore_database_id)).collection("app_updates")
        // maintenance_lock and admin_broadcast are the documents written by the lock and broadcast
        // tests; deleting them keeps a later test from starting with them.
        platform.document("maintenance_lock").delete()
        platform.document("admin_broadcast").delete()
    }

    /**
     * Waits for the chip to exist before clicking it, because right after sign-in the admin area
     * may not be composed yet and clicking an absent tag would fail.
     */
    private fun section(id: String) {
        settleUntil(what = "admin area") { hasTag("chip_admin_$id") }
        clickTag("chip_admin_$id")
    }

    /**
     * Uses a prefix match because the confirmations checked here are given by their opening words
     * only; the failure description lists the texts that were on screen.
     */
    private fun adminMessage(text: String) = settleUntil(what = "message '$text' in ${screenTexts()}") { screenTexts().any { it.startsWith(text) } }

    @Test
    fun directorSeesTheAreaAndOthersDoNot() { // E14, E1
        val client = s.client()
        // The client signs in first so the refused role switch can be checked before the director
        // case.
        s.signIn(client.email)
        s.vm.switchRole(UserRole.EXECUTIVE_DASHBOARD) // refused outside a director session
        assertEquals(UserRole.B2C_CLIENT, s.vm.currentRole.value)
        s.vm.logout()

        s.signInDirector()
        assertTrue(hasTag("screen_executive_dashboard"))
        // The expected count is read from the repository rather than fixed, so it holds whatever
        // accounts already exist; for example, 3 CLIENT accounts must show as a text starting
        // "Clientes: 3 •".
        val clients = runBlocking { repo.getAccountsList() }.count { it.role == "CLIENT" }
        assertTrue(screenTexts().any { it.startsWith("Clientes: $clients •") })
    }

    @Test
    fun directorSwitchesDemoModeOnAndOff() { // B9
        s.signInDirector()
        section("SUMMARY")
        // The same switch toggles both ways; the first click turns demo data on, and the demo
        // professionals must then be in the repository.
        clickTag("switch_demo_mode")
        adminMessage("Ejemplos piloto activados")
        assertTrue(runBlocking { repo.getAllProfessionals().first() }.any { it.id in SoluhogarDatabase.DEMO_PRO_IDS })

        // The second click turns it off; demo professionals, demo requests and quote templates
        // with the pilot_tpl_ prefix must all be gone, and the flag must be false.
        clickTag("switch_demo_mode")
        adminMessage("Ejemplos piloto desactivados")
        assertFalse(s.vm.isDemoModeEnabled.value)
        assertFalse(runBlocking { repo.getAllProfessionals().first() }.any { it.id in SoluhogarDatabase.DEMO_PRO_IDS })
        assertFalse(runBlocking { repo.getAllRequests().first() }.any { it.id in SoluhogarDatabase.DEMO_REQUEST_IDS })
        assertFalse(s.vm.quoteTemplates.value.any { it.id.startsWith("pilot_tpl_") })
    }

    @Test
    fun customPlanIsCreatedPausedAndDeleted() { // E8
        s.signInDirector()
        section("PLANS")
        typeText("input_plan_title", "Plan Urgencias")
        typeText("input_plan_price", "15")
        typeText("input_plan_commission", "5")
        clickTag("btn_plan_save")
        adminMessage("Plan 'Plan Urgencias' guardado")
        // The plan is found by title because its tier id is generated; that id then names the
        // row's switch and delete buttons, and the typed "15" must read back as 15.0.
        val plan = runBlocking { repo.getAllPlanConfigs().first() }.first { it.title == "Plan Urgencias" }
        assertEquals(15.0, plan.priceMonthly, 0.0)
        assertTrue(plan.isCustom)

        // The switch pauses the plan; settleUntil polls the repository until isActive turns false.
        clickTag("switch_plan_active_${plan.tierId}")
        settleUntil(what = "paused") { runBlocking { repo.getPlanConfig(plan.tierId) }?.isActive == false }
        clickTag("btn_plan_delete_${plan.tierId}")
        // Deletion is confirmed by getPlanConfig returning null for the tier.
        settleUntil(what = "deleted") { runBlocking { repo.getPlanConfig(plan.tierId) } == null }
    }

    @Test
    fun directorCreatesAccountAndResetsItsPassword() { // E5
        // A unique address keeps repeated runs from colliding with an account made earlier.
        val email = AccountSession.uniqueEmail("alta")
        s.signInDirector()
        section("ACCOUNTS")
        typeText("input_admin_account_name", "Elena Navarro")
        typeText("input_admin_account_email", email)
        typeText("input_admin_account_password", "Clave-Inicial-1")
        clickTag("btn_admin_create_account")
        adminMessage("Cuenta $email registrada")
        typeText("input_admin_reset_email", email)
        typeText("input_admin_reset_password", "Clave-Nueva-2")
        clickTag("btn_admin_reset_password")
        adminMessage("Contraseña actualizada correctamente")
        // Signing in with the new password after logout shows that the reset reached the stored
        // credentials.
        s.vm.logout()
        s.signIn(email, "Clave-Nueva-2")
    }

    @Test
    fun pendingKycIsApproved() { // E6
        // Registers a professional and submits the three KYC references before the director signs
        // in, so the review list already holds a PENDING_REVIEW entry keyed by the professional's
        // id.
        val pro = runBlocking {
            repo.registerProfessionalAccount("Raúl Peña", AccountSession.uniqueEmail("kyc"), "Clave-Pro-1", "Peña Cerrajeros", "", "locksmith", "RC-55", "", "644556677", "Centro")
                .also { repo.submitProKyc(it.id, "DNI-REF", "MOD036-REF", "POLIZA-REF") }
        }
        assertEquals("PENDING_REVIEW", runBlocking { repo.getAccountById(pro.id) }!!.kycStatus)
        s.signInDirector()
        section("KYC")
        typeText("input_kyc_notes_${pro.id}", "Documentación correcta")
        clickTag("btn_kyc_approve_${pro.id}")
        settleUntil(what = "approval") { runBlocking { repo.getAccountById(pro.id) }?.kycStatus == "APPROVED" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured from its glyphs, as on a device
    fun disputeIsResolvedWithRefund() { // E7
        // Builds one request with two quotes from different professionals, both disputed; only the
        // second gets a defence, so the two-item list destructures into a quote to refund and a
        // defended one.
        val (quote, defended) = runBlocking {
            val request = repo.createServiceRequest("Ana Pérez", "plumbing", "Fuga en el baño", "Gotea el sifón", "THIS_WEEK", "Calle Mayor 1", 90.0, 40.4168, -3.7038)
            listOf("Carlos Martínez", "Lucía Gómez").map { pro ->
                repo.submitQuote(request.id, "pro_1", pro, "PREMIUM", 60.0, 25.0, 1, "Cambio de sifón")
                    .also { repo.openQuoteDispute(it.id, "No se presentó", "Esperé toda la mañana", null) }
            }.also { repo.submitProAntiFraudDefense(it[1].id, "Acudí a las 9:00, llamé al timbre y al teléfono de la clienta y nadie abrió la puerta", null, true, "") }
        }
        s.signInDirector()
        section("DISPUTES")
        // The job summary beside a defended dispute keeps a readable share of the row.
        val summary = allNodes(merged = false).first { "Trabajo para: Lucía Gómez" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // The summary must take more than a quarter of the window; at 411dp and xxhdpi (3×) the
        // window is about 1233 px wide, so the summary must be wider than 308 px.
        assertTrue(summary.size.width * 4 > s.activity.window.decorView.width)
        clickTag("btn_admin_refund_${quote.id}")
        settleUntil(what = "resolution") { runBlocking { repo.getQuoteById(quote.id) }?.escrowStatus == "REFUNDED" }
        // Once the quote is refunded, its refund button is gone and the row shows "Reembolsado".
        assertFalse(hasTag("btn_admin_refund_${quote.id}"))
        assertTrue(screenTexts().contains("Reembolsado"))
        // The defended dispute is resolved the other way, releasing the escrow to the
        // professional.
        clickTag("btn_admin_release_${defended.id}")
        settleUntil(what = "release") { runBlocking { repo.getQuoteById(defended.id) }?.escrowStatus == "RELEASED_TO_PRO" }
    }

    @Test
    fun backupIsCreatedAndDeleted() { // E4
        s.signInDirector()
        section("BACKUPS")
        typeText("input_backup_description", "Copia antes de la migración")
        clickTag("btn_backup_create")
        // Waits on the first value of the backups flow until the backup appears, then reads it
        // again to get its generated id.
        settleUntil(what = "backup") { runBlocking { repo.getAllBackups().first() }.any { it.description == "Copia antes de la migración" } }
        val backup = runBlocking { repo.getAllBackups().first() }.first { it.description == "Copia antes de la migración" }
        // The backup must count at least one record.
        assertTrue(backup.totalRecords > 0)
        clickTag("btn_backup_delete_${backup.id}")
        settleUntil(what = "deletion") { runBlocking { repo.getAllBackups().first() }.none { it.id == backup.id } }
    }

    @Test
    fun broadcastFromDirectorPopsUpForClient() { // E9
        // The client account is created before the director session so it can sign in afterwards.
        val client = s.client()
        s.signInDirector()
        section("BROADCAST")
        // Choosing URGENTE makes the client's popup show "AVISO URGENTE".
        clickText("URGENTE")
        typeText("input_broadcast_title", "Corte de servicio")
        typeText("input_broadcast_message", "Esta noche la app estará en revisión de 2:00 a 3:00.")
        clickTag("btn_broadcast_send")
        // Sending is confirmed through the view model's broadcast state before logging out.
        settleUntil(what = "broadcast") { s.vm.adminBroadcastMessage.value?.title == "Corte de servicio" }
        s.vm.logout()

        s.signIn(client.email)
        // The popup is awaited after the client signs in, and dismissing it must remove it at
        // once.
        settleUntil(what = "popup") { hasTag("dialog_admin_broadcast_popup") }
        assertTrue(screenTexts().contains("Esta noche la app estará en revisión de 2:00 a 3:00."))
        assertTrue(screenTexts().contains("AVISO URGENTE"))
        clickTag("btn_dismiss_admin_broadcast")
        assertFalse(hasTag("dialog_admin_broadcast_popup"))
    }

    @Test
    fun maintenanceLockBlocksClientButNotDirector() { // E10
        val client = s.client()
        s.signInDirector()
        section("LOCK")
        typeText("input_lock_title", "Actualizando la plataforma")
        clickTag("btn_lock_enable")
        settleUntil(what = "lock") { s.vm.maintenanceLockState.value.isLocked }
        // The director's own session is not shown the lock screen while the lock is on.
        assertFalse(hasTag("screen_maintenance_lock"))
        s.vm.logout()

        s.signIn(client.email)
        // The client lands on the lock screen with the title typed above.
        assertTrue(hasTag("screen_maintenance_lock"))
        assertTrue(screenTexts().contains("Actualizando la plataforma"))
        s.vm.logout()

        s.signInDirector()
        assertFalse(hasTag("screen_maintenance_lock"))
        // The banner button clears the lock; the state is checked right after the click, without
        // settleUntil.
        clickTag("btn_banner_unlock_maintenance")
        assertFalse(s.vm.maintenanceLockState.value.isLocked)
    }

    @Test
    fun legalCompanyDataIsSaved() { // E11
        s.signInDirector()
        section("LEGAL")
        typeText("input_legal_company", "Soluhogar Servicios S.L.")
        typeText("input_legal_tax_id", "B87654321")
        clickTag("btn_legal_save")
        // The confirmation is matched by its prefix, then the saved values are read back from the
        // view model's legal config.
        adminMessage("✅ Datos legales")
        assertEquals("Soluhogar Servicios S.L.", s.vm.legalCompanyConfig.value.companyName)
        assertEquals("B87654321", s.vm.legalCompanyConfig.value.taxId)
    }
}
