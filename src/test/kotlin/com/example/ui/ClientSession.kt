/*
 * Test support for the client screens: MainActivity launched and a client signed in through the
 * repository and the view model, as the account dialog does; typing into a field by its test tag;
 * the request-and-quote rows the client's tabs start from.
 */
package com.example.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.allNodes
import com.example.composeRoots
import com.example.data.local.QuoteEntity
import com.example.data.offline.OfflineSyncManager
import com.example.data.local.ServiceRequestEntity
import com.example.settle
import com.example.settleUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

class ClientSession {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val vm: MainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]

    init {
        runBlocking { vm.repository.registerClientAccount(CLIENT_NAME, "ana@correo.example", "Clave-Segura-1") }
        var ok: Boolean? = null
        vm.login("ana@correo.example", "Clave-Segura-1") { r, _ -> ok = r }
        settleUntil(what = "login") { ok != null }
        check(ok == true) { "client login failed" }
    }

    /**
     * Ends the activity and lets its last frame run. Compose's main-thread dispatcher outlives
     * the test; a frame still pending when Robolectric resets the Choreographer would stop every
     * later recomposition. The offline queue is process-wide too: what these screens queued
     * (Robolectric reports no internet) is dropped, so the next test starts with an empty queue.
     */
    fun close() {
        controller.pause().stop().destroy()
        settle()
        OfflineSyncManager.resetPersistenceForTest()
    }

    /** Opens a client tab as the bottom bar does. */
    fun tab(index: Int) {
        vm.setB2cTab(index)
        settle(500)
    }

    /** A request of the signed-in client with one quote from the pilot plumber. */
    fun requestWithQuote(title: String = "Fuga bajo el fregadero"): Pair<ServiceRequestEntity, QuoteEntity> = runBlocking {
        Thread.sleep(3) // ids are made from the clock's milliseconds
        val repo = vm.repository
        val request = repo.createServiceRequest(CLIENT_NAME, "plumbing", title, "Gotea la junta del sifón", "THIS_WEEK", "Calle Mayor 1", 90.0, 40.4168, -3.7038)
        val quote = repo.submitQuote(request.id, "pro_1", "Carlos Martínez", "PREMIUM", 60.0, 25.0, 1, "Cambio de junta y sifón")
        request to quote
    }

    fun quote(id: String): QuoteEntity = runBlocking { vm.repository.getQuoteById(id)!! }

    fun requests(): List<ServiceRequestEntity> = runBlocking { vm.repository.getAllRequests().first() }

    companion object {
        const val CLIENT_NAME = "Ana Pérez"
    }
}

/** Types [text] into the text field with this test tag, as the keyboard would. */
fun typeInto(tag: String, text: String) {
    val field = allNodes(merged = false).lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: error("no field $tag")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}

/** Drags a finger across the node with this test tag, as when signing on a pad. */
fun drawOn(tag: String) {
    val root = composeRoots().last { r -> r.semanticsOwner.getAllSemanticsNodes(false).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
    val bounds = root.semanticsOwner.getAllSemanticsNodes(false).last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.boundsInRoot
    val y = bounds.center.y
    val t0 = SystemClock.uptimeMillis()
    fun send(action: Int, x: Float, dt: Long) = MotionEvent.obtain(t0, t0 + dt, action, x, y, 0).also { root.view.dispatchTouchEvent(it); it.recycle() }
    send(MotionEvent.ACTION_DOWN, bounds.left + 10f, 0)
    (1..10).forEach { send(MotionEvent.ACTION_MOVE, bounds.left + 10f + it * (bounds.width - 20f) / 10f, it * 16L) }
    send(MotionEvent.ACTION_UP, bounds.right - 10f, 200)
    settle()
}
