package com.example.ui.b2b

import com.example.clickTag
import com.example.clickText
import com.example.hasTag
import com.example.screenTexts
import com.example.settleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Requests, GPS and Templates tabs and the quote sheet they lead to, driven as the professional would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ProMarketplaceScreensTest {
    private val s = ProSession()

    @After
    fun close() = s.close()

    @Test
    fun nearbyRequestsNarrowByPostalCode() { // D1
        s.clientRequest("Fuga en el baño", "28013")
        s.clientRequest("Enchufe quemado", "28080")
        s.tab(0)
        settleUntil(what = "requests") { screenTexts().containsAll(listOf("Fuga en el baño", "Enchufe quemado")) }
        clickText("CP 28080")
        assertTrue(screenTexts().contains("Enchufe quemado"))
        assertFalse(screenTexts().contains("Fuga en el baño"))

        // The GPS tab groups the same requests by postal code; picking one shows its card.
        s.tab(1)
        clickText("Todos los CP")
        clickText("Fuga en el baño • 90 €")
        assertEquals("Fuga en el baño", s.vm.selectedMapRequest.value?.title)
        assertTrue(screenTexts().contains("Gotea la junta del sifón"))
    }

    @Test
    fun quoteSentOnARequestReachesTheClient() { // D2
        val request = s.clientRequest("Cisterna que no para")
        s.tab(0)
        settleUntil(what = "request") { screenTexts().contains("Cisterna que no para") }
        clickInCard("Cisterna que no para", "Presupuesto")
        assertTrue(hasTag("send_quote_bottom_sheet"))
        typeIntoTag("input_quote_labor", "70")
        clickTag("btn_confirm_send_quote")

        settleUntil(what = "quote stored") { s.quotesFor(request.id).isNotEmpty() }
        val quote = s.quotesFor(request.id).single()
        assertEquals(s.proId, quote.proId)
        assertEquals(95.0, quote.totalCost, 0.001)
        // The client's request now has quotes, and the professional follows it under My Jobs.
        assertEquals("QUOTES_RECEIVED", s.request(request.id).status)
        settleUntil(what = "jobs tab") { screenTexts().contains("⏳ Pendiente") }
    }

    @Test
    fun savedTemplateIsOfferedInTheQuoteSheet() { // D3
        s.clientRequest("Grifo de cocina roto")
        s.tab(2)
        clickText("Nueva")
        typeIntoField("Título de la plantilla", "Cambio de grifo monomando")
        typeIntoField("Mano obra (€)", "55")
        clickText("Guardar plantilla")
        settleUntil(what = "template card") { screenTexts().contains("Cambio de grifo monomando") }

        clickText("Usar Plantilla")
        settleUntil(what = "request") { screenTexts().contains("Grifo de cocina roto") }
        clickInCard("Grifo de cocina roto", "Presupuesto")
        assertTrue(hasTag("send_quote_bottom_sheet"))
        // The template is offered, and being selected it already priced the quote: 55 € of labour.
        assertTrue(screenTexts().containsAll(listOf("Cambio de grifo monomando", "55€", "55 €")))
    }
}
