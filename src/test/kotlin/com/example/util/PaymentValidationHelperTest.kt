/*
 * Checks the card rules of PaymentValidationHelper through its result objects, which carry isValid
 * and a Spanish errorMessage. A full number with a holder, a future expiry and a CVC passes. Each
 * later call breaks one part: a masked number, a short number, a two-letter holder when one is
 * required, month 13 and a two-digit CVC.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PaymentValidationHelperTest {
    /**
     * December of next year as MM/YY, which is always in the future; (year + 1) % 100 keeps two
     * digits, so a year ending in 99 gives "12/00".
     */
    private val nextYear = "12/%02d".format((Calendar.getInstance().get(Calendar.YEAR) + 1) % 100)

    @Test
    fun cardPaymentChecksNumberHolderExpiryAndCvc() {
        assertTrue(PaymentValidationHelper.validateCardPayment("4545 0101 2020 3030", "Ana Pérez", nextYear, "123", requireHolder = true).isValid)
        val masked = PaymentValidationHelper.validateCardPayment("4545 •••• •••• 3030", "", nextYear, "123")
        assertFalse(masked.isValid)
        assertEquals("Introduce el número completo de la tarjeta sin caracteres ocultos.", masked.errorMessage)
        assertFalse(PaymentValidationHelper.validateCardPayment("4545 0101 2020", "", nextYear, "123").isValid)
        assertFalse(PaymentValidationHelper.validateCardPayment("4545010120203030", "Al", nextYear, "123", requireHolder = true).isValid)
        assertFalse(PaymentValidationHelper.validateCardPayment("4545010120203030", "", "13/40", "123").isValid)
        assertFalse(PaymentValidationHelper.validateCardPayment("4545010120203030", "", nextYear, "12").isValid)
    }

    @Test
    fun expiredCardIsRefused() {
        // An expiry in the past is refused with its own message.
        val result = PaymentValidationHelper.validateExpiry("01/20")
        assertFalse(result.isValid)
        assertEquals("La tarjeta está caducada. Revisa la fecha de validez.", result.errorMessage)
    }
}
