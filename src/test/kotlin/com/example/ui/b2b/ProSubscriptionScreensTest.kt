/*
 * Drives the lockout of a professional whose fee is overdue, and the Subscription tab at index 7
 * with its plans, welcome trial and finance section. lock() forces the overdue state through the
 * view model and waits for the lockout screen, and payWithCard then fills the card form by its
 * field labels and pays. The tests then check the view model's lock flag, the stored settings, the
 * invoices or the intent the activity started. Each test makes its own session, because some need
 * demo mode switched on before signing in.
 */
package com.example.ui.b2b

import android.content.Intent
import com.example.clickText
import com.example.screenTexts
import com.example.settleUntil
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

/** The subscription lockout, the Subscription tab and its finance section, driven as the professional would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ProSubscriptionScreensTest {
    /**
     * lateinit because each test builds the session itself, with or without demo mode; close
     * expects every test to have set it.
     */
    private lateinit var s: ProSession

    @After
    fun close() = s.close()

    /**
     * Marks the fee overdue through the view model instead of waiting for a real due date, then
     * waits for the lockout title.
     */
    private fun lock() {
        s.vm.simulateSubscriptionOverdue()
        settleUntil(what = "lockout") { screenTexts().contains("Suscripción Profesional Bloqueada") }
    }

    /**
     * typeIntoField matches a field whose shown text starts with the label, so these labels must
     * stay the prefixes of the form's fields.
     */
    private fun payWithCard(expiry: String) {
        typeIntoField("Número de Tarjeta Bancaria", "4545010120203030")
        typeIntoField("Titular de la Tarjeta", "Lucía Ferrer")
        typeIntoField("Caducidad (MM/AA)", expiry)
        typeIntoField("CVC", "123")
        clickText("Pagar cuota (10 €/mes)")
    }

    @Test
    fun cardPaymentLiftsTheLockAndAnExpiredCardIsRefused() { // D13
        s = ProSession()
        lock()
        // Read as MM/AA, 0120 is January 2020, already past, so the payment is refused and the
        // lock stays on.
        payWithCard("0120")
        settleUntil(what = "refusal") { screenTexts().contains("La tarjeta está caducada. Revisa la fecha de validez.") }
        assertTrue(s.vm.isProSubscriptionLocked.value)

        // 1239 is December 2039, a valid expiry, so the same form now lifts the lock.
        payWithCard("1239")
        settleUntil(what = "unlocked") { !s.vm.isProSubscriptionLocked.value }
        settleUntil(what = "professional area") { screenTexts().contains("Mis Trabajos") }
        // A paid fee must leave an invoice for this professional whose title starts with
        // "Suscripción mensual".
        assertTrue(runBlocking { s.vm.repository.getAllInvoices().first() }.any { it.proId == s.proId && it.serviceTitle.startsWith("Suscripción mensual") })
    }

    @Test
    fun demoRenewalLiftsTheLock() { // D16
        s = ProSession(demoMode = true)
        lock()
        // This quick-renewal button exists only because demo mode was enabled before signing in.
        clickText("🧪 Pago Rápido de Prueba (Renovar 1 Mes)")
        settleUntil(what = "unlocked") { !s.vm.isProSubscriptionLocked.value }
        settleUntil(what = "professional area") { screenTexts().contains("Mis Trabajos") }
    }

    @Test
    fun demoModeSimulatesAnOverdueFeeFromTheSubscriptionTab() { // D16
        s = ProSession(demoMode = true)
        s.tab(7)
        clickText("🧪 Simular cuota vencida")
        settleUntil(what = "lockout") { screenTexts().contains("Suscripción Profesional Bloqueada") }
        assertTrue(s.vm.isProSubscriptionLocked.value)
    }

    @Test
    fun outsideDemoTheLockOffersOnlyPaymentOrLeaving() { // D16, the way out
        s = ProSession()
        lock()
        // Outside demo mode the quick renewal must be absent, so leaving through sign-out is the
        // only other way out.
        assertFalse(screenTexts().contains("🧪 Pago Rápido de Prueba (Renovar 1 Mes)"))
        clickText("Cerrar Sesión / Ir al Área de Cliente")
        // Signing out clears currentAccount, and with it the lockout screen goes too.
        settleUntil(what = "signed out") { s.vm.currentAccount.value == null }
        assertFalse(screenTexts().contains("Suscripción Profesional Bloqueada"))
    }

    @Test
    fun welcomeTrialIsOfferedOnce() { // D15
        s = ProSession()
        s.tab(7)
        clickText("🎁 Activar 1 mes gratis de bienvenida")
        settleUntil(what = "trial") { screenTexts().any { it.startsWith("🎁 Prueba gratuita activa hasta el") } }
        // The trial is stored in the professional's settings, and its offer is no longer shown
        // once it is active.
        assertTrue(runBlocking { s.vm.repository.getProSettingsOnce()!! }.isTrialActive)
        assertFalse(screenTexts().contains("🎁 Activar 1 mes gratis de bienvenida"))
    }

    @Test
    fun planWithoutTemplatesGatesTheTabUntilAnotherPlanIsChosen() { // D14
        s = ProSession()
        runBlocking {
            // Switching templates off in the BASIC plan's config makes tab 2 show the gate instead
            // of the templates.
            val basic = s.vm.repository.getAllPlanConfigs().first().first { it.tierId == "BASIC" }
            s.vm.repository.updatePlanConfig(basic.copy(allowTemplates = false))
        }
        s.tab(2)
        settleUntil(what = "gate") { screenTexts().contains("🔒 Plantillas Rápidas no está incluida en tu plan") }

        s.tab(7)
        assertTrue(screenTexts().contains("🔒 Plantillas Rápidas"))
        // Choosing a plan is expected to move the stored tier away from BASIC, after which tab 2
        // shows "Nueva" again.
        clickText("Elegir")
        settleUntil(what = "plan chosen") { runBlocking { s.vm.repository.getProSettingsOnce()!! }.subscriptionTier != "BASIC" }
        s.tab(2)
        settleUntil(what = "templates") { screenTexts().contains("Nueva") }
    }

    @Test
    fun taxRegimeAndTheAccountantExport() { // D12
        s = ProSession()
        val job = s.acceptedJob("Caldera sin presión")
        runBlocking {
            // Depositing and then releasing the escrow with IVA at 0.21 creates the invoice for
            // this request that the export must contain.
            s.vm.repository.depositEscrowForQuote(job.id, "CARD")
            s.vm.repository.releaseEscrowToPro(job.id, null, "IVA", 0.21)
        }
        s.tab(7)
        clickText("Finanzas & Fiscalidad")
        // Picking IGIC sets both the tax type and the 0.07 rate held by the view model.
        clickText("IGIC (Islas Canarias)")
        settleUntil(what = "regime") { screenTexts().contains("IGIC 7%") }
        assertEquals("IGIC", s.vm.selectedFiscalTaxType.value)
        assertEquals(0.07, s.vm.selectedFiscalTaxRate.value, 1e-9)

        val invoice = runBlocking { s.vm.repository.getAllInvoices().first() }.first { it.requestId == job.requestId }
        settleUntil(what = "invoice card") { screenTexts().any { it.startsWith(invoice.id) } }
        clickText("Exportar CSV Gestor")
        // The export starts a chooser; Robolectric records it, and the CSV sits as EXTRA_TEXT of
        // the intent wrapped inside the chooser.
        settleUntil(what = "share sheet") { shadowOf(s.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(s.activity).nextStartedActivity
        val csv = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The header row and this invoice's id show that the text is the accountant's CSV and that
        // it holds the invoice.
        assertTrue(csv.startsWith("SERIE,NUMERO_CORRELATIVO,ID_FACTURA"))
        assertTrue(csv.contains(invoice.id))
    }
}
