/*
 * Pins the subscription lock rule that UserAccountEntity and ProSettingsEntity each implement,
 * checked at a fixed instant so boundary cases are exact.
 */
package com.example.data.local

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionLockRuleTest {
    /**
     * A fixed clock rather than the system time, so now + 1 and now - 1 sit exactly on either side
     * of the boundary.
     */
    private val now = 1_000_000L

    @Test
    fun accountLockFollowsTrialOverdueAndPaidUntil() {
        val pro = UserAccountEntity(id = "p", email = "p@x.es", passwordHash = "", name = "P", role = "PRO")
        // With every subscription field at its default, a pro account is not locked.
        assertFalse(pro.isSubscriptionLocked(now))
        assertTrue(pro.copy(isPaymentOverdue = true).isSubscriptionLocked(now))
        // an unexpired trial wins over an overdue payment
        assertFalse(pro.copy(isPaymentOverdue = true, isTrialActive = true, trialEndsAt = now + 1).isSubscriptionLocked(now))
        // A trial ending exactly at now no longer protects the account, so trialEndsAt must be
        // strictly after now.
        assertTrue(pro.copy(isTrialActive = true, trialEndsAt = now, isPaymentOverdue = true).isSubscriptionLocked(now))
        // A paid-until one millisecond in the past locks the account, while one equal to now (next
        // line) does not. The paid period therefore includes its last instant.
        assertTrue(pro.copy(subscriptionPaidUntil = now - 1).isSubscriptionLocked(now))
        assertFalse(pro.copy(subscriptionPaidUntil = now).isSubscriptionLocked(now))
        // a client is never locked
        assertFalse(pro.copy(role = "CLIENT", isPaymentOverdue = true).isSubscriptionLocked(now))
    }

    @Test
    fun settingsLockFollowsTheSameRule() {
        // Only the id is set, so the defaults alone must leave the settings unlocked.
        val settings = ProSettingsEntity(id = "p")
        assertFalse(settings.isSubscriptionLocked(now))
        assertTrue(settings.copy(isPaymentOverdue = true).isSubscriptionLocked(now))
        assertFalse(settings.copy(isPaymentOverdue = true, isTrialActive = true, trialEndsAt = now + 1).isSubscriptionLocked(now))
        assertTrue(settings.copy(subscriptionPaidUntil = now - 1).isSubscriptionLocked(now))
    }
}
