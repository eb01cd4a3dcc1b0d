/*
 * Test support for the account dialog, the shared dialogs and the admin area: MainActivity
 * launched as the launcher does (closed again by closeActivities after each test), accounts stored through the repository (each test its own email,
 * since the database outlives a test), sign-in through the view model as the account dialog does
 * (the director with the account's preset password), and typing into a field by its test tag.
 */
package com.example.ui.auth

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.MainActivity
import com.example.allNodes
import com.example.data.local.UserAccountEntity
import com.example.launchMainActivity
import com.example.mainViewModel
import com.example.settle
import com.example.settleUntil
import com.example.ui.MainViewModel
import kotlinx.coroutines.runBlocking

/** Test classes using it close the activity with closeActivities() in @After. */
class AccountSession {
    val activity: MainActivity = launchMainActivity()
    val vm: MainViewModel = activity.mainViewModel

    /** A client account stored as registration stores it, under an email unique to this run. */
    fun client(name: String = "Ana Pérez", password: String = PASSWORD): UserAccountEntity = runBlocking {
        vm.repository.registerClientAccount(name, uniqueEmail(), password)
    }

    fun signIn(email: String, password: String = PASSWORD) {
        var ok: Boolean? = null
        vm.login(email, password) { r, _ -> ok = r }
        settleUntil(what = "login of $email") { ok != null }
        check(ok == true) { "login of $email failed" }
        settle(300)
    }

    /** The director signs in with the account's preset password. */
    fun signInDirector() = signIn(DIRECTOR, DIRECTOR_PASSWORD)

    companion object {
        const val PASSWORD = "Clave-Segura-1"
        const val DIRECTOR = "director@mail.example"
        const val DIRECTOR_PASSWORD = "<DEMO_PASSWORD>"
        private var counter = 0
        fun uniqueEmail(prefix: String = "usuario") = "$prefix.${System.nanoTime()}.${counter++}@correo.example"
    }
}

/** Types [text] into the text field with this test tag, as the keyboard would. */
fun typeText(tag: String, text: String) {
    val field = allNodes(merged = false).lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: error("no field $tag")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}

/** The text a field with this test tag holds. */
fun fieldText(tag: String): String? = allNodes(merged = false)
    .lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    ?.config?.getOrNull(SemanticsProperties.EditableText)?.text
