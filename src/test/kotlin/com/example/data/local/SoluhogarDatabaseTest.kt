/*
 * Checks two DAO behaviours against the app's Room database under Robolectric. The first test
 * subscribes to the per-request quotes flow before any write, then inserts rows and reads
 * emissions through an unbounded channel until the expected list appears. The second test inserts
 * two professionals, updates one row's availability, and compares both rows afterwards.
 */
package com.example.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoluhogarDatabaseTest {
    private val dao = SoluhogarDatabase.getInstance(ApplicationProvider.getApplicationContext()).soluhogarDao()

    /**
     * Builds a quote where only the id, request and creation time vary, so the assertions depend
     * only on ids and order.
     */
    private fun quote(id: String, requestId: String, createdAt: Long) = QuoteEntity(
        id = id, requestId = requestId, proId = "pro_1", proName = "Ana", proTier = "BASIC", laborCost = 50.0,
        materialsCost = 10.0, totalCost = 60.0, estimatedDays = 1, message = "", createdAt = createdAt
    )

    @Test
    fun quotesForRequestReEmitAfterInsertNewestFirst() = runBlocking {
        withTimeout(10_000) {
            // An unbounded channel means the collector's send never suspends, and every emission
            // stays queued for the test to read in order.
            val emissions = Channel<List<String>>(Channel.UNLIMITED)
            val collector = launch { dao.getQuotesForRequest("req_t1").collect { emissions.send(it.map(QuoteEntity::id)) } }
            // The first emission is empty because req_t1 has no quotes yet. Receiving it before
            // inserting ensures the flow is subscribed before any write.
            assertEquals(emptyList<String>(), emissions.receive())
            dao.insertQuote(quote("q_old", "req_t1", createdAt = 1_000))
            // q_other belongs to req_t2, so it must never appear in req_t1's list.
            dao.insertQuote(quote("q_other", "req_t2", createdAt = 3_000))
            dao.insertQuote(quote("q_new", "req_t1", createdAt = 2_000))
            // The first call skips intermediate one-item emissions. q_new (createdAt 2000) is
            // inserted after q_old (1000) but must come first, so the order follows createdAt
            // descending, not insert order.
            assertEquals(listOf("q_new", "q_old"), emissions.consumeAsFlow().first { it.size == 2 })
            // The launched collector never completes on its own, so runBlocking would hang without
            // this cancel.
            collector.cancel()
        }
    }

    @Test
    fun availabilityUpdateChangesOnlyThatColumn() = runBlocking {
        val pro = ProfessionalEntity(
            id = "pro_t", name = "Luis", businessName = "Luis SL", category = "plumbing", tier = "PREMIUM", rating = 4.5,
            reviewCount = 3, distanceKm = 1.0, hourlyRate = 30.0, completedJobs = 7, phone = "600", emergency24h = true,
            bio = "", neighborhood = "Centro"
        )
        // The second row has the same data apart from its id. This shows whether the update's row
        // filter touches anything beyond pro_t.
        dao.insertProfessionals(listOf(pro, pro.copy(id = "pro_t2")))
        dao.updateProfessionalAvailability("pro_t", "BUSY")
        // Comparing the whole entity means any other column the update altered would fail the
        // test.
        assertEquals(pro.copy(availabilityStatus = "BUSY"), dao.getProfessionalById("pro_t"))
        assertEquals("AVAILABLE", dao.getProfessionalById("pro_t2")?.availabilityStatus)
    }
}
