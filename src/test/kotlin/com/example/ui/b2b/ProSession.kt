/*
 * Test support for the professional screens: MainActivity launched and a professional signed in
 * through the repository and the view model, as the account dialog does; the professional tabs
 * opened through their tab row; typing into a field by the label it shows; the requests and jobs
 * the tabs start from, made through the repository as the client's side makes them.
 */
package com.example.ui.b2b

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.MainActivity
import com.example.allNodes
import com.example.clickTag
import com.example.closeActivities
import com.example.data.local.QuoteEntity
import com.example.data.local.ServiceRequestEntity
import com.example.launchMainActivity
import com.example.mainViewModel
import com.example.settle
import com.example.settleUntil
import com.example.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** A phone tall enough for a tab's lists to lie on screen without scrolling. */
const val TALL_SCREEN = "w411dp-h1800dp"

/** [demoMode] is switched on before signing in, as only then (or by the director) it can be. */
class ProSession(demoMode: Boolean = false) {
    val activity: MainActivity = launchMainActivity()
    val vm: MainViewModel = activity.mainViewModel
    val proId: String

    init {
        // The repository outlives a test, so every session signs up a professional of its own.
        val email = "lucia.${System.nanoTime()}@taller.example"
        if (demoMode) {
            vm.setDemoModeEnabled(true)
            settleUntil(what = "demo mode") { vm.isDemoModeEnabled.value }
        }
        proId = runBlocking {
            vm.repository.registerProfessionalAccount(
                PRO_NAME, email, "Clave-Segura-1", "Reparaciones Lucía", "12345678Z",
                "plumbing", "POL-RC-1", "Carnet 28/1", "600111222", "Centro", postalCode = "28013"
            ).id
        }
        var ok: Boolean? = null
        vm.login(email, "Clave-Segura-1") { r, _ -> ok = r }
        settleUntil(what = "login") { ok != null }
        check(ok == true) { "professional login failed" }
    }

    /** Ends the activity, so its recomposer does not run on into the next test. */
    fun close() = closeActivities()

    /** Opens a professional tab from the tab row. */
    fun tab(index: Int) {
        clickTag("tab_b2b_$index")
        settle(500)
    }

    /** A client's open request at the professional's position, with [postalCode]. */
    fun clientRequest(title: String, postalCode: String = "28013"): ServiceRequestEntity = runBlocking {
        Thread.sleep(3) // ids are made from the clock's milliseconds
        val here = vm.userLocation.value
        vm.repository.createServiceRequest("Ana Pérez", "plumbing", title, "Gotea la junta del sifón", "THIS_WEEK", "Calle Mayor 1", 90.0, here.latitude, here.longitude, postalCode = postalCode)
    }

    /** A request of a client on which this professional's quote was accepted. */
    fun acceptedJob(title: String = "Fuga bajo el fregadero"): QuoteEntity = runBlocking {
        val request = clientRequest(title)
        val quote = vm.repository.submitQuote(request.id, proId, PRO_NAME, "BASIC", 60.0, 25.0, 1, "Cambio de junta y sifón")
        vm.repository.acceptQuote(request.id, quote.id)
        vm.repository.getQuoteById(quote.id)!!
    }

    fun quote(id: String): QuoteEntity = runBlocking { vm.repository.getQuoteById(id)!! }

    fun quotesFor(requestId: String): List<QuoteEntity> = runBlocking { vm.repository.getAllQuotes().first().filter { it.requestId == requestId } }

    fun request(id: String): ServiceRequestEntity = runBlocking { vm.repository.getAllRequests().first().first { it.id == id } }

    /** Who the history entries of request [id] are logged under. */
    fun historyActors(id: String): List<String> = runBlocking {
        vm.repository.getAllSecurityLogs().first().filter { it.actionType.startsWith("REQUEST_HISTORY") && "Solicitud $id " in it.details }.map { it.actor }
    }

    companion object {
        const val PRO_NAME = "Lucía Ferrer"
    }
}

private fun texts(n: SemanticsNode): List<String> =
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

private fun descendants(n: SemanticsNode): List<SemanticsNode> = n.children.flatMap { listOf(it) + descendants(it) }

/** Clicks [action] inside the smallest part of the screen that also shows [title], such as one card of a list. */
fun clickInCard(title: String, action: String) {
    val card = allNodes(merged = false).filter { title in texts(it) && action in texts(it) }.minByOrNull { texts(it).size }
        ?: error("no card with $title and $action")
    val button = (listOf(card) + descendants(card)).last { it.config.contains(SemanticsActions.OnClick) && action in texts(it) }
    button.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Types [text] into the text field that shows [label], as the keyboard would. */
fun typeIntoField(label: String, text: String) {
    val field = allNodes().lastOrNull { node ->
        node.config.contains(SemanticsActions.SetText) &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(label) }
    } ?: error("no field $label")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}

/** Types [text] into the text field with this test tag. */
fun typeIntoTag(tag: String, text: String) {
    val field = allNodes(merged = false).lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: error("no field $tag")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}
