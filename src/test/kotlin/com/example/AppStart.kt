/*
 * The app's start command (not part of the test suite: its name has no Test suffix, so only
 * `mvn -B -q test -Dtest=AppStart` runs it). Robolectric is the app's host here: MainActivity is
 * launched as the launcher would, left to settle, drawn to target/shots/app-start.png, and the
 * texts on its screen are printed.
 */
package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        val activity = launchMainActivity()
        settle(2_000)
        println("Screen saved to ${savePng(activity, "app-start").absolutePath}")
        println("Texts on screen:")
        screenTexts().forEach { println("  $it") }
    }
}
