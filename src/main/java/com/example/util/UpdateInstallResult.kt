/*
 * Closed set of install outcomes, so a when over a result can cover every case without an else
 * branch.
 */
package com.example.util

import android.content.Intent

sealed class UpdateInstallResult {
    data object Success : UpdateInstallResult()
    data class NeedsUserAction(val intent: Intent) : UpdateInstallResult()
    data class FallbackViewLaunched(val message: String) : UpdateInstallResult()
    /**
     * suggestedIssue is nullable, for errors that have no matching remedy.
     */
    data class Error(val code: String, val message: String, val suggestedIssue: UpdateInstallIssue?) : UpdateInstallResult()
}
