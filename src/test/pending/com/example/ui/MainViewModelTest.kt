package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.UserRole
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
    // Built as MainActivity builds it: AndroidViewModelFactory over the Application.
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = ViewModelProvider.AndroidViewModelFactory(app).create(MainViewModel::class.java)

    // viewModelScope resumes on the main looper, so the looper is idled until the callback arrives.
    private fun login(email: String, password: String): Boolean {
        var result: Boolean? = null
        model.login(email, password) { ok, _ -> result = ok }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return result ?: error("login did not answer")
    }

    @Test
    fun loginWithRegisteredAccountSetsAccountAndRole() {
        runBlocking { model.repository.registerClientAccount("Ana Pérez", "ana@correo.example", "Clave-Segura-1") }

        assertFalse(login("ana@correo.example", "otra-clave"))
        assertNull(model.currentAccount.value)

        assertTrue(login("ana@correo.example", "Clave-Segura-1"))
        assertEquals("ana@correo.example", model.currentAccount.value?.email)
        assertEquals(UserRole.B2C_CLIENT, model.currentRole.value)
    }
}
