/*
 * Helpers for driving the app's Compose screens under Robolectric as a user would, since Compose's
 * ui-test artifacts are not served: find the compose roots of every window (the activity, dialogs,
 * sheets and menus each have their own), read the texts on screen, click a node by its text or
 * test tag through its semantics click action, let the main looper and the view model's
 * background work settle, and save the activity's window as a PNG. Activities started through
 * launchMainActivity are ended by closeActivities (call it in @After): an activity left alive keeps
 * its recomposer and frame callbacks running into the next test.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.ui.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Runs the main looper for about [millis] of real and looper time, so coroutines on IO threads can
 * post back, and lays out every compose root: without a drawn frame, content composed after the
 * first layout would otherwise stay unmeasured and out of the semantics tree.
 */
fun settle(millis: Long = 300) {
    // Frames come only as looper time advances, so an endless animation (a spinner) can't keep
    // the looper busy forever.
    ShadowChoreographer.setPaused(true)
    val end = System.currentTimeMillis() + millis
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        composeRoots().forEach { it.measureAndLayoutForTest() }
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
}

/** Settles until [condition] holds, failing after [timeoutMs]. */
fun settleUntil(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        settle(50)
    }
    settle(100)
}

private fun findComposeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
    return null
}

/** The compose roots of every window on screen: the activity's and those of dialogs, sheets and popups. */
fun composeRoots(): List<ViewRootForTest> {
    val wm = WindowManagerGlobal.getInstance()
    return wm.viewRootNames.mapNotNull { name -> wm.getRootView(name)?.let { findComposeRoot(it) } }
}

private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

/** Every semantics node on screen; merged nodes carry their children's texts, as a user sees a button. */
fun allNodes(merged: Boolean = true): List<SemanticsNode> = composeRoots().flatMap {
    nodes(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
}

/** The texts on screen, one entry per Text, in tree order. */
fun screenTexts(): List<String> = allNodes(merged = false)
    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** True when a node with this test tag is on screen. */
fun hasTag(tag: String): Boolean = allNodes(merged = false).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

private fun click(node: SemanticsNode?, what: String) {
    val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("nothing clickable: $what (on screen: ${screenTexts()})")
    action()
    settle()
}

/** Clicks the clickable node whose own or merged texts (or content description) include [text]. */
fun clickText(text: String) = click(allNodes().lastOrNull { text in it.texts() && it.config.contains(SemanticsActions.OnClick) }, text)

/** Clicks the clickable node with this test tag. */
fun clickTag(tag: String) = click(allNodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }, tag)

/**
 * Draws what is on screen into target/shots/[name].png (or -Dshot.dir) and returns the file: the
 * activity's window, then each dialog, sheet or menu window at its place, dimming behind those
 * that dim.
 */
fun savePng(activity: Activity, name: String): File {
    val base = activity.window.decorView
    val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val wm = WindowManagerGlobal.getInstance()
    wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }.forEach { view ->
        val params = view.layoutParams as? WindowManager.LayoutParams
        if (view !== base && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
        }
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    val dir = File(System.getProperty("shot.dir") ?: "target/shots").apply { mkdirs() }
    return File(dir, "$name.png").also { f -> FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

private val launched = mutableListOf<ActivityController<*>>()

/** Starts MainActivity as the launcher does (or with [intent]) and lets it settle. */
fun launchMainActivity(intent: Intent? = null): MainActivity {
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
    launched += controller
    return controller.setup().get().also { settle() }
}

/** The view model the activity composes its screen from. */
val MainActivity.mainViewModel: MainViewModel get() = ViewModelProvider(this)[MainViewModel::class.java]

/** Pauses, stops and destroys every activity that launchMainActivity started. */
fun closeActivities() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    settle(50)
}
