/*
 * Checks the glossary translator and the language detector. Names, street addresses and phone
 * numbers are expected back unchanged while known words around them are translated. The detector
 * returns the caller's fallback language when no word in the text points to a language.
 */
package com.example.data.translation

import com.example.data.model.ChatLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTranslationServiceTest {

    @Test
    fun maskedFragmentsComeBackUnchangedWhileGlossaryWordsAreTranslated() {
        // The text mixes glossary words (hola, fuga de agua, mañana) with a name, a street address
        // and a phone number that must pass through untouched.
        val text = "Hola Andrés, la fuga de agua está en la Calle Mayor 12, llámame al 600 123 456 mañana"
        val english = ChatTranslationService.translate(text, ChatLanguage.ES, ChatLanguage.EN)
        assertTrue(english, english.startsWith("Hello Andrés,"))
        assertTrue(english, english.contains("water leak"))
        assertTrue(english, english.contains("Calle Mayor 12"))
        assertTrue(english, english.contains("600 123 456"))
        assertTrue(english, english.endsWith("tomorrow"))
        // The absence of "Street" shows that "Calle" inside the address was protected, not run
        // through the glossary.
        assertFalse(english, english.contains("Street"))
        // The pro's English question reaches the Spanish keyword set of the simulated reply.
        assertEquals("a qué hora mañana?", ChatTranslationService.translate("what time tomorrow?", ChatLanguage.EN, ChatLanguage.ES))
    }

    @Test
    fun detectsTheLanguageOrKeepsTheFallback() {
        val english = "The tap is leaking, can you come tomorrow?"
        val spanish = "El grifo gotea, ¿puedes venir mañana por la tarde?"
        // Each fallback differs from the expected answer, so a pass shows the language was
        // detected, not defaulted.
        assertEquals(ChatLanguage.EN, ChatTranslationService.detectLikelyLanguage(english, ChatLanguage.ES))
        assertEquals(ChatLanguage.ES, ChatTranslationService.detectLikelyLanguage(spanish, ChatLanguage.EN))
        // Nothing but a number and a name: no language votes, so the fallback stands.
        assertEquals(ChatLanguage.FR, ChatTranslationService.detectLikelyLanguage("12345 Andrés", ChatLanguage.FR))
    }
}
