/*
 * Exercises CloudSyncRepository on the in-process Firestore, switching the active account by
 * signing in with hand-built Google ID tokens. One test publishes a request as one account and
 * reads it back as another, through two separate readers. The other writes a quote to the cloud
 * addressed to a client, then waits for startUserCloudSync to merge it into the local Room
 * database.
 */
package com.example.data.remote

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.repository.SoluhogarRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Built as the view model builds them, on the in-process Firestore from stubs/.
    private val repository = SoluhogarRepository(app)
    private val cloudSync = CloudSyncRepository(app, repository)

    // The sign-in stand-in reads the account from the Google ID token's subject.
    private suspend fun signIn(uid: String) {
        // Only the token's middle segment is real: a JSON payload encoded as unpadded, URL-safe
        // base64 without line breaks, which is how JWT segments are encoded.
        val claims = Base64.encodeToString(
            """{"sub":"$uid","email":"$uid@mail.example"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        // The call returns the uid it signed in. Asserting it confirms the account has switched
        // before the next cloud call runs.
        assertEquals(uid, cloudSync.signInFirebaseWithGoogleIdToken("header.$claims.signature").getOrThrow())
    }

    @Test
    fun requestPublishedByOneAccountReachesAnotherAccountsMarketplace() = runBlocking {
        signIn("client-ana")
        val request = ServiceRequestEntity(
            id = "req-grifo", clientName = "Ana", category = "plumbing", title = "Grifo que gotea",
            description = "Cocina, gotea sin parar", urgency = "URGENT_24H", address = "Calle Mayor 5, Madrid",
            postalCode = "28013", budgetEstimate = 80.0, status = "OPEN",
        )
        // The call returns a Result, so failures show up as isSuccess being false, not as thrown
        // exceptions.
        assertTrue(cloudSync.syncMarketplaceRequest(request).isSuccess)

        signIn("pro-luis")
        // The request entity has no owner field. userId is still client-ana while pro-luis reads
        // it, so the owner was taken from the account signed in when it was published.
        val published = cloudSync.observeMarketplaceRequests().first().single { it.id == "req-grifo" }
        assertEquals("client-ana", published.userId)
        // Only the public zone of the address is published.
        assertEquals("Madrid", published.cityZone)
        // A separately built FirestorePlatformSync sees the same document. This shows the request
        // lives in the shared store, not inside the cloudSync object.
        val row = FirestorePlatformSync(app).liveRequests.first().single { it.id == "req-grifo" }
        assertEquals("Grifo que gotea", row.title)
        assertEquals("URGENT_24H", row.urgency)
    }

    @Test
    fun startUserCloudSyncMergesACloudQuoteIntoTheLocalDatabase() = runBlocking {
        signIn("pro-marta")
        val quote = QuoteEntity(
            id = "quote-caldera", requestId = "req-caldera", proId = "pro-marta", proName = "Marta",
            proTier = "BASIC", laborCost = 90.0, materialsCost = 30.0, totalCost = 120.0, estimatedDays = 1,
            message = "Cambio de válvula",
        )
        // The override addresses the quote to client-jose while pro-marta is the signed-in
        // account.
        assertTrue(cloudSync.syncQuote(quote, clientUidOverride = "client-jose").isSuccess)

        signIn("client-jose")
        // The quote is absent locally before sync starts, so finding it later proves the merge
        // brought it in.
        assertNull(repository.getQuoteById("quote-caldera"))
        val jobs = cloudSync.startUserCloudSync(uid = "client-jose", role = "CLIENT")
        // The merge runs in the background. This loop polls every 50 ms, and after 5 s withTimeout
        // throws, which fails the test.
        val merged = withTimeout(5_000) {
            var found = repository.getQuoteById("quote-caldera")
            while (found == null) {
                delay(50)
                found = repository.getQuoteById("quote-caldera")
            }
            found
        }
        // Stops the listeners returned by the start call so they do not keep running after the
        // test.
        cloudSync.stopUserCloudSync(jobs)
        assertEquals("pro-marta", merged.proId)
        assertEquals(120.0, merged.totalCost, 0.0)
        assertEquals("req-caldera", merged.requestId)
    }
}
