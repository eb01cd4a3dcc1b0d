/*
 * Diagnostic log for the view model's cloud sync collectors: addLog writes one line to the system
 * log, and sanitizedMessageOr turns a stream's error into a short one-line text for it, falling
 * back to the given text when the error carries no message.
 */
package com.example.ui

import android.util.Log

internal fun addLog(message: String) {
    Log.w("MainViewModel", message)
}

// Line breaks and runs of spaces become one space, and the text is cut to 200 characters.
internal fun Throwable.sanitizedMessageOr(fallback: String): String =
    message?.replace(Regex("\\s+"), " ")?.trim()?.take(200)?.ifBlank { null } ?: fallback
