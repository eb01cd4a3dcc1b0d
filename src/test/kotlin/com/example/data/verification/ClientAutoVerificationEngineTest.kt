/*
 * Checks Spanish identity document validation. The input is normalised by dropping spaces, dots
 * and hyphens and uppercasing, then the control letter is checked with the standard mod-23 rule.
 * For a DNI, 12345678 mod 23 = 14, and position 14 of the letter table is Z. For a NIE, the
 * leading X counts as 0, so 1234567 mod 23 = 19, which is L.
 */
package com.example.data.verification

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientAutoVerificationEngineTest {
    @Test
    fun dniAndNieControlLettersAreChecked() {
        val dni = ClientAutoVerificationEngine.validateIdentityDocument(" 12.345.678-z ")
        assertTrue(dni.isValid)
        assertEquals(IdentityDocumentType.DNI, dni.documentType)
        assertEquals("12345678Z", dni.normalizedDocument)
        // The same digits with a different letter are refused.
        assertFalse(ClientAutoVerificationEngine.validateIdentityDocument("12345678A").isValid)
        val nie = ClientAutoVerificationEngine.validateIdentityDocument("X1234567L")
        assertEquals(IdentityDocumentType.NIE, nie.documentType)
        assertTrue(nie.isValid)
        // An X prefix with the wrong letter is refused too, so NIEs get the same control-letter
        // check.
        assertFalse(ClientAutoVerificationEngine.validateIdentityDocument("X1234567A").isValid)
    }

    @Test
    fun blankOrForeignCharactersAreRefused() {
        // Input with only separators normalises to nothing and is classed as INVALID.
        assertEquals(IdentityDocumentType.INVALID, ClientAutoVerificationEngine.validateIdentityDocument(" - ").documentType)
        // A character outside the separators is refused rather than stripped.
        assertFalse(ClientAutoVerificationEngine.validateIdentityDocument("12345678Z!").isValid)
    }
}
