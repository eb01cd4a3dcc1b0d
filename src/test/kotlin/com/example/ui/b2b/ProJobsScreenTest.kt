/*
 * Drives the My Jobs tab of a signed-in professional through three parts of a job: the trip to the
 * client, the completion report and the defence of a held payment. Each test builds an accepted
 * job through ProSession, opens tab 3 and waits with settleUntil until the job's card shows. It
 * then clicks inside that card with clickInCard, so that buttons of other cards are never hit.
 * Results are read back from the repository by quote or request id. The network-offline flag,
 * which the completion test switches, is set back in close.
 */
package com.example.ui.b2b

import com.example.clickTag
import com.example.data.offline.OfflineSyncManager
import com.example.hasTag
import com.example.screenTexts
import com.example.settleUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The My Jobs tab and the dialogs it opens, driven as the professional would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ProJobsScreenTest {
    /**
     * JUnit makes one instance per test, so each test launches its own activity and signs up its
     * own professional.
     */
    private val s = ProSession()

    /**
     * Sets the offline flag back before the activity ends, because completionReportFinishesTheJob
     * switches it off and the flag outlives the test.
     */
    @After
    fun close() {
        OfflineSyncManager.setRealNetworkOfflineForTest(true) // what Robolectric's connectivity reports
        s.close()
    }

    @Test
    fun tripStartAndArrivalAreRecordedWithTheArrivalPin() { // D4
        // acceptedJob creates a request, submits this professional's quote on it and accepts it,
        // so the job is listed under My Jobs together with its arrival pin.
        val job = s.acceptedJob("Termo que no calienta")
        s.tab(3)
        settleUntil(what = "job") { screenTexts().contains("Termo que no calienta") }
        assertTrue(screenTexts().contains("🔑 PIN de llegada: ${job.arrivalPin} (el cliente lo comprueba en la puerta)"))

        // The button label carries the estimate, and the stored estimate must then be the same 8
        // minutes.
        clickInCard("Termo que no calienta", "🚗 Iniciar desplazamiento (~8 min)")
        // The click only starts the write, so the stored status is polled until it reads EN_ROUTE.
        settleUntil(what = "en route") { s.quote(job.id).proTransitStatus == "EN_ROUTE" }
        assertEquals(8, s.quote(job.id).proTransitEtaMinutes)

        clickInCard("Termo que no calienta", "📍 He llegado al domicilio")
        settleUntil(what = "arrived") { s.quote(job.id).proTransitStatus == "ARRIVED" }
    }

    @Test
    fun completionReportFinishesTheJob() { // D5
        // Registers a client under the same name the request is created with, so the email the
        // history is logged under can be mapped back to her; nanoTime keeps the email unique in a
        // repository shared by every test.
        runBlocking { s.vm.repository.registerClientAccount("Ana Pérez", "ana.${System.nanoTime()}@correo.example", "Clave-Segura-1") }
        OfflineSyncManager.setRealNetworkOfflineForTest(false) // online, the history entry is written at once
        val job = s.acceptedJob("Persiana atascada")
        s.tab(3)
        settleUntil(what = "job") { screenTexts().contains("Persiana atascada") }
        clickInCard("Persiana atascada", "🏁 Enviar informe de finalización")
        // The sheet must be open, since typeIntoTag fails when it finds no node with the tag.
        assertTrue(hasTag("job_completion_bottom_sheet"))
        typeIntoTag("input_completion_notes", "Cinta y recogedor cambiados, prueba de subida correcta.")
        clickTag("btn_save_job_completion")

        // completedAt is set once the report is stored, and only after that is the request's
        // status checked.
        settleUntil(what = "report stored") { s.quote(job.id).completedAt != null }
        assertEquals("COMPLETED", s.request(job.requestId).status)
        settleUntil(what = "finished job") { screenTexts().contains("🏁 Trabajo finalizado: Cinta y recogedor cambiados, prueba de subida correcta.") }
        // The request's history is kept under its client's email.
        settleUntil(what = "history") { s.historyActors(job.requestId).isNotEmpty() }
        // Each actor email is looked up. distinct folds several history entries into one name, so
        // the list must be exactly Ana Pérez, with no null left by an unknown email.
        val clients = runBlocking { s.historyActors(job.requestId).map { s.vm.repository.getAccountByEmail(it)?.name } }
        assertEquals(listOf("Ana Pérez"), clients.distinct())
    }

    @Test
    fun heldPaymentDefenceOpensTheInsuranceClaim() { // D6
        val job = s.acceptedJob("Humedad en el techo")
        // Money is deposited in escrow first, as the defence acts on a held payment; the 85 €
        // expected on screen equals the 60.0 plus 25.0 passed to submitQuote in acceptedJob.
        runBlocking { s.vm.repository.depositEscrowForQuote(job.id, "CARD") }
        s.tab(3)
        settleUntil(what = "escrow") { screenTexts().contains("🔒 Dinero en Garantía Segura: 85 €") }
        // Both the defence button and the claim marker carry the quote id in their tags, so only
        // this job's card is matched.
        clickTag("btn_open_pro_defense_${job.id}")
        assertTrue(hasTag("pro_antifraud_dialog"))
        typeIntoTag("input_pro_defense_notes", "El cliente firmó la conformidad; adjunto fotos del techo reparado.")
        clickTag("btn_submit_pro_defense")

        // The claim must be open and the typed notes stored before the card is expected to show
        // the open claim.
        settleUntil(what = "claim") { s.quote(job.id).proInsuranceClaimStatus == "CLAIM_OPEN" }
        assertNotNull(s.quote(job.id).proDefenseNotes)
        settleUntil(what = "claim shown") { hasTag("pro_insurance_claim_open_${job.id}") }
    }
}
