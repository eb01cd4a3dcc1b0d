/*
 * Checks that PlatformBankAccountManager saves, reads and clears the platform account only with
 * the edit password, and validates the IBAN before storing it. save fills every other field with
 * fixed values, so each test varies only the password and the IBAN. A wrong password must fail
 * verify, save and clear alike and leave nothing configured. With the right password, a bad check
 * code is refused, a lowercase IBAN with spaces is stored normalised, and clearing empties the
 * account again.
 */
package com.example.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformBankAccountManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val iban = "ES9121000418450200051332"

    private fun save(password: String, iban: String = this.iban) = PlatformBankAccountManager.saveAccount(
        context, password, "SoluHogar S.L.", iban, "Banco Ejemplo", "CAIXESBBXXX", "Cuotas", "owner@mail.example"
    )

    @Test
    fun editWithWrongPasswordIsRefusedAndStoresNothing() {
        assertFalse(PlatformBankAccountManager.verifyEditPassword("1234").first)
        assertTrue(save("1234").isFailure)
        assertTrue(PlatformBankAccountManager.clearAccount(context, "1234", "owner@mail.example").isFailure)
        assertFalse(PlatformBankAccountManager.loadAccount(context).isConfigured)
    }

    @Test
    fun editWithRightPasswordStoresValidatedAccount() {
        assertEquals("El código de control del IBAN es incorrecto. Revisa los dígitos introducidos.",
            save("CHANGE_ME_BANK_EDIT", iban = "ES9121000418450200051333").exceptionOrNull()?.message)

        assertTrue(save("CHANGE_ME_BANK_EDIT", iban = "es91 2100 0418 4502 0005 1332").isSuccess)
        val stored = PlatformBankAccountManager.loadAccount(context)
        // The IBAN is stored in compact uppercase form, without spaces.
        assertEquals(iban, stored.iban)
        // The summary shows the bank name with the first four and last four IBAN characters.
        assertEquals("Banco Ejemplo (ES91 **** 1332)", stored.shortSummaryLabel())

        assertTrue(PlatformBankAccountManager.clearAccount(context, "CHANGE_ME_BANK_EDIT", "owner@mail.example").isSuccess)
        assertFalse(PlatformBankAccountManager.loadAccount(context).isConfigured)
    }
}
