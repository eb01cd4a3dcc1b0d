/*
 * Shows the message it receives as a long toast; the success flag does not change the output.
 */
package com.example.ui.b2c

internal class ReleaseEscrowToastHandler(
    private val context: android.content.Context
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
    }
}
