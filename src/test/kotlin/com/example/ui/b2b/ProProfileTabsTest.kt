/*
 * Drives three tabs of a signed-in professional: tab 5 to publish a before-and-after project, tab
 * 4 to book a visit and tab 6 to read a review. Each test acts through the screen or the
 * repository. It then waits with settleUntil until the repository or the screen shows the result.
 */
package com.example.ui.b2b

import com.example.clickTag
import com.example.clickText
import com.example.screenTexts
import com.example.settleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Calendar, Portfolio and Reviews tabs, driven as the professional would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ProProfileTabsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and a newly
     * signed-up professional.
     */
    private val s = ProSession()

    @After
    fun close() = s.close()

    @Test
    fun beforeAfterProjectIsPublished() { // D10
        s.tab(5)
        clickText("+ Añadir proyecto")
        typeIntoField("Título del trabajo", "Baño reformado en Chamberí")
        typeIntoField("Foto antes (URL)", "https://fotos.example/antes.jpg")
        clickText("Publicar proyecto")
        settleUntil(what = "project card") { screenTexts().contains("Baño reformado en Chamberí") }
        clickText("Ver antes")
        // "Ver antes" must preview exactly the URL typed into the before-photo field.
        assertEquals("https://fotos.example/antes.jpg", s.vm.previewMediaUrl.value)
    }

    @Test
    fun visitBookedFromTheCalendarTab() { // calendar tab
        s.tab(4)
        clickTag("btn_calendar_schedule")
        typeIntoTag("input_appointment_reason", "Revisión de caldera Vaillant")
        clickTag("btn_confirm_appointment")
        // getAllAppointments is a flow, and first takes its current list; appointments of earlier
        // tests stay in the repository, so the list is matched on this professional's id and the
        // reason typed.
        settleUntil(what = "appointment") {
            runBlocking { s.vm.repository.getAllAppointments().first() }.any { it.proId == s.proId && it.serviceTitle == "Revisión de caldera Vaillant" }
        }
        settleUntil(what = "shown in the calendar") { screenTexts().contains("Revisión de caldera Vaillant") }
    }

    @Test
    fun clientsReviewsShowInTheReviewsTab() { // reviews tab
        // The review is added straight through the repository with a rating of 4; since the
        // professional is new, it is the only one, so the tab must show an average of 4.0 over 1.
        runBlocking { s.vm.repository.addReview(s.proId, 4, "Puntual y muy limpia trabajando.", "Ana Pérez", "Cambio de grifo") }
        s.tab(6)
        settleUntil(what = "review") { screenTexts().contains("Puntual y muy limpia trabajando.") }
        assertTrue(screenTexts().contains("Media 4.0 / 5 • 1 valoraciones"))
    }
}
