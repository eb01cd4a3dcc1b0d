/*
 * Enumerates the remedies that an UpdateInstallIssue can point to through its fixAction.
 */
package com.example.util

enum class UpdateFixAction {
    OPEN_UNKNOWN_SOURCES_SETTINGS,
    CLEAN_CACHE_STORAGE,
    RECOVER_SIGNATURE_CONFLICT,
    REDOWNLOAD_OR_PICK_APK,
    ALLOW_DOWNGRADE_CLEAN_REINSTALL
}
