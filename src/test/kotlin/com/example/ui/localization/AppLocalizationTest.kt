/*
 * Checks the lookup order of AppLocalization.tr: first the requested language, matched regardless
 * of case ("EN", "de"), then Spanish when that language has no entry ("JA" gives "Cliente"), and
 * finally the key itself when no language has it.
 */
package com.example.ui.localization

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLocalizationTest {
    @Test
    fun trReadsTheLanguageThenFallsBackToSpanishAndTheKey() {
        assertEquals("Client", AppLocalization.tr("tab_client", "EN"))
        assertEquals("Kunde", AppLocalization.tr("tab_client", "de"))
        assertEquals("Cliente", AppLocalization.tr("tab_client", "JA"))
        assertEquals("no_such_key", AppLocalization.tr("no_such_key", "EN"))
    }
}
