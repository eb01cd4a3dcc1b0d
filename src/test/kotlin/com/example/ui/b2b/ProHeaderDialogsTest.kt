/*
 * Tests the professional's header entries on a tall screen, each starting from a ProSession that
 * @After closes. A test taps a header entry by its visible text and fills fields by tag or label.
 * It then uses settleUntil to poll the repository, or the screen, until the saved value appears.
 */
package com.example.ui.b2b

import com.example.clickTag
import com.example.clickText
import com.example.hasTag
import com.example.screenTexts
import com.example.settleUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The professional's header (availability and the entries to the own dialogs) driven as the professional would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ProHeaderDialogsTest {
    private val s = ProSession()

    @After
    fun close() = s.close()
    /**
     * Reads the current professional settings once; the !! fails the test if none are stored.
     */
    private fun settings() = runBlocking { s.vm.repository.getProSettingsOnce()!! }

    @Test
    fun kycDocumentsGoToReview() { // D7
        clickText("🛡️ Verificación KYC")
        assertTrue(hasTag("dialog_pro_kyc_verification"))
        typeIntoTag("input_pro_kyc_document", "12345678Z")
        typeIntoField("Alta IAE / Autónomos", "ALTA-IAE-504")
        typeIntoField("Póliza RC", "RC-300000")
        clickTag("btn_submit_pro_kyc")
        // KYC submission is expected to move the account to pending review and to keep the policy
        // reference typed above.
        settleUntil(what = "kyc") { runBlocking { s.vm.repository.getAccountById(s.proId)!! }.kycStatus == "PENDING_REVIEW" }
        assertEquals("RC-300000", runBlocking { s.vm.repository.getAccountById(s.proId)!! }.insurancePolicyRef)
    }

    @Test
    fun availabilityStatusIsSet() { // D8
        clickText("En trabajo")
        // Waits twice: first for the stored status, then for the header to show the text for that
        // status.
        settleUntil(what = "busy") { settings().availabilityStatus == "BUSY" }
        settleUntil(what = "shown") { screenTexts().contains("Realizando un trabajo en el domicilio de un cliente") }
    }

    @Test
    fun publicProfileEditIsSaved() { // D9
        clickText("✏️ Perfil público")
        typeIntoField("Lema", "Urgencias en 30 minutos")
        typeIntoField("Tarifa por hora (€)", "42")
        clickText("Guardar perfil")
        settleUntil(what = "profile") { runBlocking { s.vm.repository.getProfessionalById(s.proId) }?.tagline == "Urgencias en 30 minutos" }
        // Compared with a tolerance of 0.001, because the typed "42" is stored as a Double.
        assertEquals(42.0, runBlocking { s.vm.repository.getProfessionalById(s.proId)!! }.hourlyRate, 0.001)
        assertTrue(!s.vm.showEditProProfileDialog.value)
    }

    @Test
    fun calloutFeeIsSaved() { // D11
        clickText("🚗 Desplazamiento")
        typeIntoTag("input_callout_fee", "35")
        clickTag("btn_save_callout_fee")
        settleUntil(what = "fee") { settings().calloutFee == 35.0 }
    }

    @Test
    fun gamificationLevelCountsFinishedJobs() { // D17
        val job = s.acceptedJob("Radiador que gotea")
        // The completion report goes straight through the repository, so the level dialog sees one
        // finished job.
        runBlocking { s.vm.repository.submitJobCompletionReport(job.id, "Purgado y junta nueva", "") }
        clickText("🏆 Mi nivel")
        // One finished job is expected to give level 1 with 120 of 1500 XP and "1 / 50 trabajos".
        settleUntil(what = "level") { screenTexts().contains("Nivel 1 • 120 / 1500 XP") }
        assertTrue(screenTexts().containsAll(listOf("🏆 Oficial Junior", "Garantía Impecable ✓", "1 / 50 trabajos")))
    }
}
