/*
 * Tests the background notification path under Robolectric. One test seeds the shared database and
 * checks which items a pending-activity scan posts, and that a repeat scan posts none. The other
 * checks that the engine's service starts only once a session is stored.
 */
package com.example.background

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppNotificationEntity
import com.example.data.local.AppointmentEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.preferences.AppPreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationDispatcherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Sets the date inMinutes from now, so 60 means one hour ahead. The id is added to the title,
     * so each posted title shows which appointment fired.
     */
    private fun appointment(id: String, inMinutes: Long) = AppointmentEntity(
        id = id, serviceTitle = "Fuga en cocina $id", category = "PLUMBING", clientName = "Ana",
        clientEmail = "ana@mail.example", clientPhone = "", clientAddress = "", proId = "pro_2", proName = "Luis",
        proPhone = "", appointmentDate = System.currentTimeMillis() + inMinutes * 60_000L, dateDisplay = "hoy", timeSlot = "10:00"
    )

    @Test
    fun pendingScanPostsUnreadAlertAndAppointmentDueWithinTwoHoursOnly() = runBlocking {
        // The permission and the client session are set up before any scan runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppPreferencesManager.saveActiveSession(app, "acc_ana", "ana@mail.example", "CLIENT", "B2C_CLIENT")
        // The database is one per process, so rows that earlier tests left are cleared first.
        withContext(Dispatchers.IO) { SoluhogarDatabase.getInstance(app).clearAllTables() }
        val dao = SoluhogarDatabase.getInstance(app).soluhogarDao()
        dao.insertNotification(AppNotificationEntity(targetRole = "ALL", title = "Nuevo presupuesto", message = "Tienes un presupuesto", type = "QUOTE"))
        dao.insertAppointment(appointment("soon", inMinutes = 60))
        dao.insertAppointment(appointment("later", inMinutes = 5 * 60))

        // The count of two is the unread notification plus the appointment 60 minutes ahead. The
        // one 300 minutes ahead is past the two-hour window, so it is not counted.
        assertEquals(2, NotificationDispatcher.checkAndNotifyPendingActivity(app))
        // Titles are read from each notification's extras and compared as a set, so posting order
        // does not matter.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { it.extras.getString("android.title") }.toSet()
        assertEquals(setOf("Nuevo presupuesto", "⏰ Cita próxima: Fuga en cocina soon"), posted)
        // A second scan finds everything already dispatched.
        assertEquals(0, NotificationDispatcher.checkAndNotifyPendingActivity(app))
    }

    @Test
    fun engineStartsOnlyWithStoredSession() {
        // With no session stored, scheduling starts no service. After one is saved, the next
        // started service is the engine itself.
        SoluhogarBackgroundEngine.schedulePeriodicSync(app)
        assertNull(shadowOf(app).nextStartedService)
        AppPreferencesManager.saveActiveSession(app, "acc_ana", "ana@mail.example", "CLIENT", "B2C_CLIENT")
        SoluhogarBackgroundEngine.schedulePeriodicSync(app)
        assertEquals(SoluhogarBackgroundEngine::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
