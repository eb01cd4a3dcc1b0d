/*
 * Checks CybersecurityEngine's password hashing and its login rate limiter, both called
 * statically. The limiter's state is keyed by an identifier string given by the caller.
 */
package com.example.data.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CybersecurityEngineTest {
    @Test
    fun hashedPasswordVerifiesOnlyWithTheSamePassword() {
        val hash = CybersecurityEngine.hashPassword("Secreta#2024")
        assertTrue(CybersecurityEngine.isPasswordHashed(hash))
        // Hashing the same password twice gives different strings. Hashes therefore cannot be
        // compared for equality; checks must go through verifyPassword.
        assertNotEquals(hash, CybersecurityEngine.hashPassword("Secreta#2024"))
        assertTrue(CybersecurityEngine.verifyPassword("Secreta#2024", hash))
        // Verification is case-sensitive, and an empty password never matches.
        assertFalse(CybersecurityEngine.verifyPassword("secreta#2024", hash))
        assertFalse(CybersecurityEngine.verifyPassword("", hash))
    }

    @Test
    fun fiveFailedLoginsLockTheIdentifier() {
        val id = "rate-limit@test.es"
        // Five recorded failures are enough to block this identifier.
        repeat(5) { CybersecurityEngine.recordFailedLoginAttempt(id) }
        assertFalse(CybersecurityEngine.checkLoginRateLimit(id).isAllowed)
        // A successful login clears the block for the identifier.
        CybersecurityEngine.recordSuccessfulLogin(id)
        assertTrue(CybersecurityEngine.checkLoginRateLimit(id).isAllowed)
    }
}
