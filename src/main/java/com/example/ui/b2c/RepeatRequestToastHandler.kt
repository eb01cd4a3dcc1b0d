/*
 * Callback that shows a short toast after a request is repeated.
 */
package com.example.ui.b2c

internal class RepeatRequestToastHandler(
    private val context: android.content.Context
) : (com.example.data.local.ServiceRequestEntity) -> Unit {
    override fun invoke(it: com.example.data.local.ServiceRequestEntity) {
        // The argument is ignored, so the same fixed success message appears for any request
        // passed in.
        android.widget.Toast.makeText(context, "Encargo reiterado publicado con éxito.", android.widget.Toast.LENGTH_SHORT).show()
    }
}
