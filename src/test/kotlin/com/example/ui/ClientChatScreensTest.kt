/*
 * Each test builds a fresh ClientSession, opens a tab by index, and acts on Compose nodes by test
 * tag. Sending is asynchronous, so each step waits with settleUntil on the screen text or the view
 * model's state before the next action.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.example.clickTag
import com.example.hasTag
import com.example.screenTexts
import com.example.settle
import com.example.settleUntil
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Messages and SoluBot tabs, driven as the client would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ClientChatScreensTest {
    /**
     * A new session per test instance, owning the activity and the view model the tests read.
     */
    private val s = ClientSession()

    @After
    fun close() = s.close()

    @Test
    fun directMessageShowsInConversation() { // C18
        // The chat is opened through the view model; switching to tab 3 then shows the direct chat
        // screen.
        s.vm.openDirectChat("pro_1", "Carlos Martínez", clientName = ClientSession.CLIENT_NAME)
        s.tab(3)
        assertTrue(hasTag("direct_chat_screen"))
        typeInto("input_direct_chat", "¿Puede venir el jueves?")
        clickTag("btn_send_direct_chat")
        settleUntil(what = "message") { screenTexts().contains("¿Puede venir el jueves?") }

        clickTag("btn_direct_chat_back")
        // Back returns to the conversation list, where the row's tag includes the pro's id.
        settleUntil(what = "conversation list") { hasTag("conversation_conv_pro_1") }
    }

    @Test
    fun soluBotTakesTextAndPhoto() { // C17
        s.tab(4)
        typeInto("input_solubot", "Salta el diferencial al encender el horno")
        clickTag("btn_solubot_send")
        // The user's text shows at once, before any answer arrives.
        assertTrue(screenTexts().contains("Salta el diferencial al encender el horno"))
        // Waits for the answer before attaching, so the photo goes out as a separate message.
        settleUntil(what = "answer") { s.vm.aiChatState.value !is com.example.data.remote.SoluBotUiState.Loading }

        // The photo comes back from the system picker as the attach button's result.
        clickTag("btn_solubot_attach")
        // Robolectric records the picker intent instead of opening it. receiveResult returns a
        // content Uri as if the user had picked an image.
        val picker = shadowOf(s.activity).nextStartedActivityForResult
        shadowOf(s.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/42")))
        settle()
        assertTrue(screenTexts().any { it.startsWith("📷 Foto adjunta") })
        clickTag("btn_solubot_send")
        // The sent user message must carry the picked image's Uri.
        settleUntil(what = "photo message") { s.vm.chatMessages.value.any { it.isUser && it.imageUri == "content://media/external/images/42" } }
    }
}
