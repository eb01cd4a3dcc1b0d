/*
 * Tests MainViewModel built outside any activity: password sign-in, a stored session restored on a
 * fresh model, and a request published while offline that is replayed to the cloud once the
 * network returns. Every model comes from its own ViewModelStore, which is recorded in stores, and
 * tearDown clears them all before it resets the process-wide network flag and offline queue. The
 * expected order is: build with newModel, drive the model, wait with idleUntil, then assert. Work
 * that viewModelScope posts to the main looper runs only while idleUntil idles it, which is why
 * each assertion on model state comes after an idleUntil.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.UserRole
import com.example.data.offline.OfflineSyncManager
import com.example.data.preferences.AppPreferencesManager
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every store newModel creates, so tearDown can clear each one, including the extra models the
     * session test builds.
     */
    private val stores = mutableListOf<ViewModelStore>()

    // Built as MainActivity builds it: AndroidViewModelFactory over the Application. Clearing the
    // store afterwards unhooks the model's offline listeners from the process-wide queue.
    private fun newModel(): MainViewModel = ViewModelStore().also { stores += it }
        .let { ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java] }

    /**
     * Built when the test instance is constructed, so each test starts with one fresh model.
     */
    private val model = newModel()

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        // Back to what Robolectric's connectivity reports (no internet), as the next test class finds it.
        OfflineSyncManager.setRealNetworkOfflineForTest(true)
        // Drops whatever this class queued, so a later test's pending count reflects only its own
        // submissions.
        OfflineSyncManager.resetPersistenceForTest()
    }

    // viewModelScope resumes on the main looper, so the looper is idled until the condition holds.
    private fun idleUntil(condition: () -> Boolean) {
        // Each pass idles 20 ms of looper time and sleeps 20 ms of real time for background
        // threads, so the 10 s limit allows roughly 250 passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // The condition is checked once more after the loop, so a result that arrives exactly at
        // the deadline still passes.
        assertTrue("timed out", condition())
    }

    /**
     * The callback's flag is returned; the !! cannot fail because idleUntil has already asserted
     * that a result arrived.
     */
    private fun login(email: String, password: String): Boolean {
        var result: Boolean? = null
        model.login(email, password) { ok, _ -> result = ok }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun loginWithRegisteredAccountSetsAccountAndRole() {
        runBlocking { model.repository.registerClientAccount("Ana Pérez", "ana@correo.example", "Clave-Segura-1") }

        // The wrong password is tried first and must leave no account set, so the success that
        // follows proves only the right password signs in.
        assertFalse(login("ana@correo.example", "otra-clave"))
        assertNull(model.currentAccount.value)

        assertTrue(login("ana@correo.example", "Clave-Segura-1"))
        assertEquals("ana@correo.example", model.currentAccount.value?.email)
        assertEquals(UserRole.B2C_CLIENT, model.currentRole.value)
    }

    @Test
    fun storedSessionIsRestoredOnANewViewModel() {
        val ana = runBlocking { model.repository.registerClientAccount("Ana Pérez", "ana.sesion@correo.example", "Clave-Segura-1") }
        AppPreferencesManager.saveActiveSession(app, ana.id, ana.email, ana.role, UserRole.B2C_CLIENT.name)
        val client = newModel()
        // Waits for the restore to finish rather than for an account, so a failed restore reaches
        // the assertions instead of timing out.
        idleUntil { !client.isRestoringSession.value }
        assertEquals(ana.id, client.currentAccount.value?.id)
        assertEquals(UserRole.B2C_CLIENT, client.currentRole.value)

        // The director's admin session survives a restart too, in its last area.
        AppPreferencesManager.saveActiveSession(app, "director", "director@mail.example", "ADMIN", UserRole.EXECUTIVE_DASHBOARD.name)
        val director = newModel()
        idleUntil { !director.isRestoringSession.value }
        assertTrue(director.isDirectorAdminSession())
        assertEquals(UserRole.EXECUTIVE_DASHBOARD, director.currentRole.value)
    }

    @Test
    fun requestPublishedOfflineIsReplayedToTheCloudWhenBackOnline() {
        // The sign-in stand-in reads the account from the Google ID token's subject.
        val claims = Base64.encodeToString(
            """{"sub":"client-rosa","email":"rosa@mail.example"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        runBlocking { model.cloudSyncRepository.signInFirebaseWithGoogleIdToken("header.$claims.signature").getOrThrow() }
        // From here the network reads as offline, so the submission below is queued instead of
        // sent, which gives the count of 1.
        OfflineSyncManager.setRealNetworkOfflineForTest(true)

        model.requestTitle = "Persiana atascada"
        var submitted = false
        model.submitNewRequest { submitted = true }
        idleUntil { submitted }
        assertEquals(1, model.pendingOfflineCount.value)

        // Going back online should trigger the replay; each pass reads the first emission of the
        // marketplace requests until the queued title appears.
        OfflineSyncManager.setRealNetworkOfflineForTest(false)
        idleUntil {
            runBlocking { model.cloudSyncRepository.observeMarketplaceRequests().first() }.any { it.title == "Persiana atascada" }
        }
        // The queue is empty again once the replay has reached the cloud.
        assertEquals(0, model.pendingOfflineCount.value)
    }
}
