/*
 * Every test starts from a ClientSession with the demo examples loaded, waits for the catalogue,
 * dialogs or radar to show the expected nodes, then acts by test tag or visible text. The results
 * are checked in the on-screen texts, or in view model and repository state when the effect is a
 * stored row or a moved location.
 */
package com.example.ui

import com.example.clickTag
import com.example.data.location.LocationHelper
import com.example.ui.auth.AccountSession
import com.example.clickText
import com.example.hasTag
import com.example.screenTexts
import com.example.settle
import com.example.settleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Explore, the professional's sheet, the radar and the calendar, driven as the client would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ClientExploreScreensTest {
    /**
     * The demo data is loaded in the property initializer, so each test starts with pro_1 and
     * pro_2. settle gives the loaded rows time to reach the screen.
     */
    private val s = ClientSession().also {
        runBlocking { it.vm.repository.activateDemoExamples() }
        settle(500)
    }

    @After
    fun close() = s.close()

    @Test
    fun searchNarrowsProfessionals() { // C1
        // Demo rows reach the UI through flows, so the test waits for the first card before
        // searching.
        settleUntil(what = "catalogue") { hasTag("pro_card_pro_1") }
        typeInto("input_search_pros", "Laura")
        // The name search keeps only the matching professional.
        assertTrue(hasTag("pro_card_pro_2"))
        assertFalse(hasTag("pro_card_pro_1"))
    }

    @Test
    fun searchFindsTheTradeAndMostJobsPutsTheBusiestFirst() { // C1
        settleUntil(what = "catalogue") { hasTag("pro_card_pro_1") }
        // The search also matches a trade word, not only names.
        typeInto("input_search_pros", "fontanero")
        assertTrue(hasTag("pro_card_pro_1"))
        assertFalse(hasTag("pro_card_pro_2"))

        // Clearing the search lets the sort run over the whole list.
        typeInto("input_search_pros", "")
        clickText("🛠️ Más Trabajos")
        // Job counts are read from card texts ending in "• N trabajos". More than two counts are
        // needed for the order check to mean something; sortedDescending allows ties.
        val jobs = screenTexts().mapNotNull { Regex("• (\\d+) trabajos$").find(it)?.groupValues?.get(1)?.toInt() }
        assertTrue(jobs.size > 2)
        assertEquals(jobs.sortedDescending(), jobs)
    }

    @Test
    fun registeredProfessionalIsListedAtItsPostalCodesDistance() { // B4, C1
        // The pro is registered with only a postal code, so its position comes from that code.
        val pro = runBlocking {
            s.vm.repository.registerProfessionalAccount(
                "Marta Gil", AccountSession.uniqueEmail("pro"), "Clave-Segura-1", "Gil Fontanería", "12345678Z",
                "plumbing", "RC-1", "", "600111222", "Arganzuela", postalCode = "28045"
            )
        }
        val here = s.vm.userLocation.value
        val point = LocationHelper.resolveCoordinatesFromPostalCode("28045")!!
        // Builds the expected distance the way the card shows it, rounded to one decimal: 3.456 km
        // becomes 34.56, rounds to 35, then 3.5.
        val km = Math.round(LocationHelper.calculateDistanceKm(here.latitude, here.longitude, point.latitude, point.longitude) * 10.0) / 10.0
        // A non-zero distance shows the session's location is not at 28045, so the card text
        // actually tests the distance.
        assertTrue(km > 0.0)
        settleUntil(what = "new professional") { hasTag("pro_card_${pro.id}") }
        // A new pro shows 5.0 with zero reviews, followed by the computed distance.
        assertTrue(screenTexts().any { it.startsWith("⭐ 5.0 (0) • $km km •") })
    }

    @Test
    fun favouriteFromProfessionalSheet() { // C2
        settleUntil(what = "catalogue") { hasTag("btn_open_pro_pro_1") }
        clickTag("btn_open_pro_pro_1")
        assertTrue(hasTag("pro_detail_sheet"))
        clickTag("btn_toggle_favorite")
        // The favourite is stored under the session client's email, so it is checked in the
        // repository, not on screen.
        settleUntil(what = "favourite") { runBlocking { s.vm.repository.getClientFavorites("ana@correo.example").first() }.any { it.proId == "pro_1" } }
    }

    @Test
    fun preventiveReminderPrefillsRequest() { // C7
        val reminder = s.vm.preventiveReminders.first()
        clickTag("btn_preventive_${reminder.id}")
        // Pressing the reminder opens the request sheet with its title already filled in.
        assertTrue(s.vm.showCreateRequestSheet.value)
        assertEquals(reminder.title, s.vm.requestTitle)
        assertTrue(hasTag("create_request_bottom_sheet"))
    }

    @Test
    fun radarCentresOnPostalCodeAndPreset() { // C3
        s.tab(1)
        val before = s.vm.userLocation.value
        typeInto("input_radar_cp", "99999")
        clickTag("btn_radar_center_cp")
        // An unknown postal code leaves the location exactly as it was.
        assertEquals(before, s.vm.userLocation.value)
        typeInto("input_radar_cp", "28010")
        clickTag("btn_radar_center_cp")
        assertEquals("28010", s.vm.userLocation.value.postalCode)
        // Centred on 28010, pro_2 falls inside the radar.
        settleUntil(what = "radar list") { hasTag("radar_pro_pro_2") }

        clickTag("btn_preset_px_valencia")
        assertEquals("46001", s.vm.userLocation.value.postalCode)
        // After the Valencia preset, pro_2 drops off the radar list.
        settleUntil(what = "empty radar") { !hasTag("radar_pro_pro_2") }
    }

    @Test
    fun bookingFromCalendar() { // C20
        clickTag("btn_open_calendar")
        assertTrue(hasTag("repair_calendar_dialog"))
        clickTag("btn_calendar_schedule")
        typeInto("input_appointment_reason", "Revisar caldera")
        clickTag("btn_confirm_appointment") // no professional chosen yet: refused
        assertTrue(hasTag("book_appointment_dialog"))
        // The professional is chosen by visible name; the stored appointment below must carry
        // pro_1.
        clickText("Carlos Martínez")
        clickTag("btn_confirm_appointment")
        settleUntil(what = "appointment") { runBlocking { s.vm.repository.getAllAppointments().first() }.any { it.serviceTitle == "Revisar caldera" && it.proId == "pro_1" } }
        // The booked appointment also appears on its day in the calendar.
        settleUntil(what = "calendar day") { screenTexts().contains("Revisar caldera") }
    }
}
