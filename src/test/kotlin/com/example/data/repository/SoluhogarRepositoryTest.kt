/*
 * Drives SoluhogarRepository through its public calls on the local database: registration and
 * password hashing, escrow deposit and release with invoicing, subscription lock and renewal, the
 * notification hook, direct messages, appointments, review averaging, cloud quote merging, and
 * demo data loading and clearing. Each test builds its state through repository methods and reads
 * it back through repository getters. Tests use distinct emails, ids and tags, so lookups like
 * single and getAccountByEmail target the rows each test made.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppNotificationEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.model.SubscriptionTier
import com.example.data.remote.CloudQuote
import com.example.data.security.CybersecurityEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoluhogarRepositoryTest {
    private val repository = SoluhogarRepository.getInstance(ApplicationProvider.getApplicationContext())

    /**
     * Creates an open request and then a quote on it from pro_$tag, returning both. Only the labor
     * and materials amounts differ between callers.
     */
    private suspend fun requestWithQuote(tag: String, labor: Double, materials: Double) = run {
        val request = repository.createServiceRequest(
            "Cliente $tag", "plumbing", "Fuga $tag", "Gotea", "THIS_WEEK", "Calle Mayor 1", 80.0, 40.4, -3.7, postalCode = "28013"
        )
        request to repository.submitQuote(request.id, "pro_$tag", "Pro $tag", "BASIC", labor, materials, 1, "Cambio de llave")
    }

    @Test
    fun registeredAccountIsFoundByEmailAndOnlyTheRightPasswordVerifies() = runBlocking {
        // The email is passed with surrounding spaces but found by its trimmed form, so
        // registration must store it trimmed.
        repository.registerClientAccount("Ana Gil", " ana.registro@test.es ", "Clave#2024")
        val account = repository.getAccountByEmail("ana.registro@test.es")!!
        assertEquals("CLIENT", account.role)
        // The stored value is a recognised hash, not the password itself.
        assertTrue(CybersecurityEngine.isPasswordHashed(account.passwordHash))
        assertTrue(CybersecurityEngine.verifyPassword("Clave#2024", account.passwordHash))
        // A single-character change must fail verification.
        assertFalse(CybersecurityEngine.verifyPassword("Clave#2025", account.passwordHash))
    }

    @Test
    fun escrowReleaseIssuesTheInvoiceForThePaidTotalOnce() = runBlocking {
        repository.ensureDefaultPlanConfigs()
        val (request, quote) = requestWithQuote("escrow", labor = 100.0, materials = 21.0)
        // Releasing before any deposit is refused and returns false.
        assertFalse(repository.releaseEscrowToPro(quote.id, null, "IVA", 0.21))
        assertTrue(repository.depositEscrowForQuote(quote.id, "CARD"))
        // A successful deposit also moves the request to IN_PROGRESS.
        assertEquals("IN_PROGRESS", repository.getRequestById(request.id)?.status)
        assertTrue(repository.releaseEscrowToPro(quote.id, "ES91 **** 1332", "IVA", 0.21))
        // A second release is refused. This also keeps the single call below from seeing two
        // invoices.
        assertFalse(repository.releaseEscrowToPro(quote.id, null, "IVA", 0.21))

        val released = repository.getQuoteById(quote.id)!!
        assertEquals("RELEASED_TO_PRO", released.escrowStatus)
        // Releasing the payment turns on the quote's warranty.
        assertTrue(released.isWarrantyActive())
        val invoice = repository.getInvoicesOnce().single { it.requestId == request.id }
        // The paid total is treated as VAT-inclusive. Labor 100 plus materials 21 gives a paid
        // total of 121; 121 / 1.21 = 100 subtotal and 100 × 0.21 = 21 VAT.
        assertEquals(121.0, invoice.total, 0.001)
        assertEquals(100.0, invoice.subtotal, 0.001)
        assertEquals(21.0, invoice.vatAmount, 0.001)
        // The invoice's labor and materials lines add up to the net subtotal (100), not to the
        // paid total (121).
        assertEquals(invoice.subtotal, invoice.laborCost + invoice.materialsCost, 0.001)
        // The IBAN given at release is printed on the invoice as given, masking included.
        assertEquals("ES91 **** 1332", invoice.paymentAccountIban)
    }

    @Test
    fun overdueLocksTheProUntilRenewedAndTheTrialCannotBeReusedToUnlock() = runBlocking {
        val pro = repository.registerProfessionalAccount(
            "Luis Pro", "luis.lock@test.es", "Clave#2024", "Luis SL", "", "plumbing", "RC-1", "Lic", "600", "Centro"
        )
        // The first welcome trial is granted and returns a non-null result.
        assertNotNull(repository.activateWelcomeTrialForPro(SubscriptionTier.PREMIUM, pro.id, pro.id, 1))
        repository.simulateSubscriptionOverdue(pro.id, pro.id)
        // Going overdue locks both the account and the pro settings, so the two records must be
        // kept in step.
        assertTrue(repository.getAccountById(pro.id)!!.isSubscriptionLocked())
        assertTrue(repository.getProSettingsOnce()!!.isSubscriptionLocked())

        // A second trial activation returns null and leaves the lock in place, so a trial cannot
        // be used to escape an overdue lock.
        assertNull(repository.activateWelcomeTrialForPro(SubscriptionTier.PREMIUM, pro.id, pro.id, 1))
        assertTrue(repository.getAccountById(pro.id)!!.isSubscriptionLocked())

        // Only renewal clears the lock on both records and moves subscriptionPaidUntil into the
        // future.
        repository.unblockAndRenewProSubscription(pro.id, pro.id, 1)
        val renewed = repository.getAccountById(pro.id)!!
        assertFalse(renewed.isSubscriptionLocked())
        assertFalse(repository.getProSettingsOnce()!!.isSubscriptionLocked())
        assertTrue(renewed.subscriptionPaidUntil > System.currentTimeMillis())
    }

    @Test
    fun recordedNotificationsReachTheHook() = runBlocking {
        val seen = mutableListOf<AppNotificationEntity>()
        // The hook is registered on the class, not on this instance, and receives each
        // notification the repository records after this call.
        SoluhogarRepository.setOnNotificationRecorded { seen += it }
        repository.sendNotification("Aviso de prueba", "Hola", "PRO", "SYSTEM", "usr_pro_hook")
        // One send must reach the hook exactly once, with its title unchanged.
        assertEquals(listOf("Aviso de prueba"), seen.map { it.title })
        // The row is found by the id the hook received, which shows the hook and the stored row
        // are the same notification, with its target user kept.
        assertEquals("usr_pro_hook", repository.getAllNotifications().first().single { it.id == seen.single().id }.targetUserId)
    }

    @Test
    fun sentDirectMessageShowsInItsConversation() = runBlocking {
        // The returned message is used below; its id is the key for the translation update.
        val sent = repository.sendDirectMessage(
            "conv_pro_chat", "pro_chat", "Eva", "Ana", "CLIENT", "¿Puedes venir hoy?", "req_chat", "Fuga", null, null, null
        )
        val conversation = repository.getAllDirectMessages().first().filter { it.conversationId == "conv_pro_chat" }
        assertEquals(listOf("¿Puedes venir hoy?"), conversation.map { it.messageText })
        assertEquals("req_chat", conversation.single().requestId)
        // The update returns the updated row (null is possible), and its translatedText holds the
        // text given.
        assertEquals("Can you come today?", repository.updateDirectMessageTranslation(sent.id, "Can you come today?")?.translatedText)
    }

    @Test
    fun scheduledAppointmentChangesStatus() = runBlocking {
        val appointment = repository.scheduleAppointment(
            null, "Revisión caldera", "climate", "Ana", "ana@test.es", "600", "Calle Mayor 1",
            "pro_apt", "Eva", "601", System.currentTimeMillis() + 3_600_000, "20/12/2026", "10:00", ""
        )
        // A newly scheduled appointment starts as CONFIRMADA.
        assertEquals("CONFIRMADA", repository.getAppointmentByIdOnce(appointment.id)?.status)
        repository.updateAppointmentStatus(appointment.id, "COMPLETADA")
        assertEquals("COMPLETADA", repository.getAppointmentByIdOnce(appointment.id)?.status)
    }

    @Test
    fun reviewsAverageIntoTheProRating() = runBlocking {
        val pro = repository.registerProfessionalAccount(
            "Rita Pro", "rita.review@test.es", "Clave#2024", "Rita SL", "", "painting", "", "", "602", "Centro"
        )
        // A newly registered pro has no reviews. The rating shown before any review is not counted
        // in the average.
        repository.addReview(pro.id, 3, "Bien", "Ana", "Pintura")
        repository.addReview(pro.id, 5, "Genial", "Luis", "Pintura")
        val rated = repository.getProfessionalById(pro.id)!!
        assertEquals(2, rated.reviewCount)
        // Worked example: (3 + 5) / 2 = 4.0 with a count of 2. Had the starting rating been
        // included as a vote, the result would differ.
        assertEquals(4.0, rated.rating, 0.001)
    }

    @Test
    fun cloudQuoteMergeKeepsTheLocalSignature() = runBlocking {
        val (request, quote) = requestWithQuote("merge", labor = 60.0, materials = 10.0)
        // Signing stores the signature data ("strokes") and a verification hash, and accepts the
        // quote.
        assertTrue(repository.signAndAcceptQuote(quote.id, "strokes"))
        val hash = repository.getQuoteById(quote.id)!!.signatureVerificationHash
        // The cloud copy carries no signature, hash or message. The merge must take the new
        // transit status from the cloud but keep those locally held fields.
        repository.mergeCloudQuotes(
            listOf(CloudQuote(id = quote.id, requestId = request.id, proId = quote.proId, proName = quote.proName,
                laborCost = 60.0, materialsCost = 10.0, totalCost = 70.0, status = "ACCEPTED", proTransitStatus = "EN_ROUTE"))
        )
        val merged = repository.getQuoteById(quote.id)!!
        assertEquals("EN_ROUTE", merged.proTransitStatus)
        assertEquals("strokes", merged.clientSignatureData)
        assertEquals(hash, merged.signatureVerificationHash)
        assertEquals("Cambio de llave", merged.message)
    }

    @Test
    fun demoExamplesAreLoadedThenClearedKeepingRealAccounts() = runBlocking {
        repository.registerClientAccount("Real", "real.demo@test.es", "Clave#2024")
        repository.activateDemoExamples()
        val proIds = repository.getAllProfessionals().first().map { it.id }
        // The demo id sets are defined on SoluhogarDatabase, so checks here and the clearing code
        // use the same lists.
        assertTrue(proIds.containsAll(SoluhogarDatabase.DEMO_PRO_IDS))
        assertTrue(repository.getAllRequests().first().map { it.id }.containsAll(SoluhogarDatabase.DEMO_REQUEST_IDS))
        assertTrue(repository.getAllDirectMessages().first().any { it.conversationId in SoluhogarDatabase.DEMO_CONVERSATION_IDS })

        repository.clearDemoExamples()
        assertTrue(repository.getAllProfessionals().first().none { it.id in SoluhogarDatabase.DEMO_PRO_IDS })
        assertTrue(repository.getAllRequests().first().none { it.id in SoluhogarDatabase.DEMO_REQUEST_IDS })
        // Quotes are checked by request id, so clearing must also remove quotes attached to demo
        // requests, not only the demo rows themselves.
        assertTrue(repository.getAllQuotes().first().none { it.requestId in SoluhogarDatabase.DEMO_REQUEST_IDS })
        assertTrue(repository.getAllDirectMessages().first().none { it.conversationId in SoluhogarDatabase.DEMO_CONVERSATION_IDS })
        // The account registered before the demo was loaded survives the clear.
        assertNotNull(repository.getAccountByEmail("real.demo@test.es"))
    }
}
