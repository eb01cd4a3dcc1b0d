/*
 * Covers the client's side of a quote's life: publishing, accepting, escrow deposit, signing,
 * dispute, release, completion, invoice, warranty, review, repeat and transit. Most tests create a
 * request with a quote through the session, move it forward with direct repository calls, press
 * the button under test, then poll the repository until the new status is stored. Statuses are
 * compared as the literal strings the repository writes.
 */
package com.example.ui

import com.example.clickTag
import com.example.hasTag
import com.example.screenTexts
import com.example.settle
import com.example.settleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The client's Quotes tab and the dialogs its buttons open, driven as the client would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ClientQuotesScreenTest {
    private val s = ClientSession()

    @After
    fun close() = s.close()
    /**
     * Reads the status straight from the repository; the !! makes an unknown id fail the test.
     */
    private fun requestStatus(id: String) = runBlocking { s.vm.repository.getRequestById(id)!!.status }

    @Test
    fun publishedRequestShowsInQuotes() { // C4
        // Another client whose name holds this client's name keeps her requests to herself.
        runBlocking { s.vm.repository.createServiceRequest("Ana Pérez Gil", "plumbing", "Persiana atascada", "No sube", "THIS_WEEK", "Calle Luna 2", 50.0, 40.4168, -3.7038) }
        clickTag("btn_home_post_request")
        typeInto("input_req_title", "Grifo del baño roto")
        typeInto("input_req_desc", "El monomando gotea aunque esté cerrado")
        clickTag("btn_submit_request")
        // Saving is asynchronous, so the test waits for the row before opening tab 2.
        settleUntil(what = "request saved") { s.requests().any { it.title == "Grifo del baño roto" } }
        s.tab(2)
        assertTrue(screenTexts().contains("Grifo del baño roto"))
        assertFalse(screenTexts().contains("Persiana atascada"))
    }

    @Test
    fun acceptingQuoteAcceptsRequest() { // C8
        val (req, quote) = s.requestWithQuote()
        s.tab(2)
        clickTag("btn_accept_quote_${quote.id}")
        // Accepting the quote also moves its request to ACCEPTED.
        settleUntil(what = "accepted") { requestStatus(req.id) == "ACCEPTED" }
        assertEquals("ACCEPTED", s.quote(quote.id).status)
        assertTrue(screenTexts().any { it.contains("Presupuesto aceptado") })
    }

    @Test
    fun escrowDepositHoldsPayment() { // C9
        val (req, quote) = s.requestWithQuote()
        // The quote is accepted through the repository, so the test starts at the escrow step.
        runBlocking { s.vm.repository.acceptQuote(req.id, quote.id) }
        s.tab(2)
        clickTag("btn_escrow_${quote.id}")
        clickTag("btn_confirm_escrow")
        settleUntil(what = "escrow held") { s.quote(quote.id).escrowStatus == "HELD_IN_ESCROW" }
        assertEquals("IN_PROGRESS", requestStatus(req.id))
        // Confirming clears the dialog's target quote, which closes the dialog.
        assertNull(s.vm.escrowTargetQuote.value)
    }

    @Test
    fun signatureAcceptsQuoteAndRefusesBadDocument() { // C10
        val (req, quote) = s.requestWithQuote()
        s.tab(2)
        clickTag("btn_sign_quote_${quote.id}")
        drawOn("signature_pad")
        // "1234" is refused as a signer document. After the pause there is still no signature and
        // the dialog stays open.
        typeInto("input_signer_document", "1234")
        clickTag("btn_confirm_signature")
        settle(800)
        assertNull(s.quote(quote.id).clientSignatureData)
        assertTrue(hasTag("digital_signature_dialog"))

        // A blank document is accepted, so the second confirm goes through.
        typeInto("input_signer_document", "")
        clickTag("btn_confirm_signature")
        settleUntil(what = "signed") { s.quote(quote.id).clientSignatureData != null }
        assertEquals("ACCEPTED", requestStatus(req.id))
    }

    @Test
    fun releaseDisputeAndCompletion() { // C11, C12, C13
        val (req, quote) = s.requestWithQuote()
        // The second pair is used for the dispute, the first for release, so neither flow affects
        // the other.
        val (req2, quote2) = s.requestWithQuote("Enchufe quemado")
        runBlocking {
            s.vm.repository.depositEscrowForQuote(quote.id, "CARD")
            s.vm.repository.depositEscrowForQuote(quote2.id, "CARD")
        }
        s.tab(2)
        clickTag("btn_dispute_${quote2.id}")
        typeInto("input_dispute_notes", "Sigue saliendo agua")
        clickTag("btn_confirm_dispute")
        settleUntil(what = "disputed") { s.quote(quote2.id).escrowStatus == "DISPUTED" }
        // Only the director settles a dispute; the client's own call leaves it open.
        var settled: Boolean? = null
        s.vm.resolveDispute(quote2.id, "REFUND_CLIENT", "") { ok, _ -> settled = ok }
        settleUntil(what = "refusal") { settled != null }
        // The callback reports false and the escrow stays DISPUTED; the pair checks both in one
        // assertion.
        assertEquals(false to "DISPUTED", settled to s.quote(quote2.id).escrowStatus)

        // A request whose escrow is disputed can still be marked completed.
        clickTag("btn_mark_completed_${req2.id}")
        settleUntil(what = "completed") { requestStatus(req2.id) == "COMPLETED" }

        clickTag("btn_release_${quote.id}")
        settleUntil(what = "released") { s.quote(quote.id).escrowStatus == "RELEASED_TO_PRO" }
        // Releasing the escrow also completes the request and issues an invoice for it.
        assertEquals("COMPLETED", requestStatus(req.id))
        assertTrue(runBlocking { s.vm.repository.getAllInvoices().first() }.any { it.requestId == req.id })
    }

    @Test
    fun finishedJobInvoiceWarrantyReviewAndRepeat() { // C16, C14, C15, C6
        val (req, quote) = s.requestWithQuote("Caldera sin presión")
        runBlocking {
            s.vm.repository.depositEscrowForQuote(quote.id, "CARD")
            // Released with no IBAN, tax label or rate, as the client side passes none.
            s.vm.repository.releaseEscrowToPro(quote.id, null, null, null)
        }
        s.tab(2)
        // Finished jobs are shown only under the completed filter.
        clickTag("chip_filter_completed")

        clickTag("btn_invoice_${req.id}")
        settleUntil(what = "invoice") { s.vm.selectedInvoice.value != null }
        assertTrue(screenTexts().any { it.startsWith("FACTURA") })
        // The invoice dialog is closed through the view model so the warranty button is reachable.
        s.vm.closeInvoiceDialog(); settle()

        clickTag("btn_warranty_${quote.id}")
        clickTag("btn_claim_warranty")
        clickTag("btn_confirm_warranty_claim") // blank description: refused
        assertNotNull(s.vm.warrantyClaimTargetQuote.value)
        typeInto("input_warranty_issue_desc", "Vuelve a perder presión")
        clickTag("btn_confirm_warranty_claim")
        // A warranty claim is stored as the quote's dispute resolution status.
        settleUntil(what = "warranty claim") { s.quote(quote.id).disputeResolutionStatus == "WARRANTY_REVIEW_REQUESTED" }

        clickTag("btn_review_${quote.id}")
        clickTag("star_4")
        typeInto("input_review_comment", "Rápido y limpio")
        clickTag("btn_publish_review")
        // The fourth star gives rating 4, and the review is stored against the quote's
        // professional, pro_1.
        settleUntil(what = "review") { runBlocking { s.vm.repository.getAllReviews().first() }.any { it.comment == "Rápido y limpio" && it.rating == 4 && it.proId == "pro_1" } }

        clickTag("btn_repeat_${req.id}")
        // Repeating copies the request under the same title as a new, separate OPEN request.
        settleUntil(what = "repeat") { s.requests().count { it.title == "Caldera sin presión" } == 2 }
        assertEquals("OPEN", s.requests().first { it.title == "Caldera sin presión" && it.id != req.id }.status)
    }

    @Test
    fun transitBannerFollowsProfessional() { // D4 (client side)
        val (_, quote) = s.requestWithQuote()
        runBlocking { s.vm.repository.depositEscrowForQuote(quote.id, "CARD"); s.vm.repository.startProTransit(quote.id, 15) }
        s.tab(2)
        assertTrue(screenTexts().any { it.contains("Profesional en Camino") })
        runBlocking { s.vm.repository.markProArrived(quote.id) }
        // On arrival the banner shows the quote's arrival PIN, read back from the stored quote.
        settleUntil(what = "arrival") { screenTexts().any { it.contains(s.quote(quote.id).arrivalPin) } }
    }
}
