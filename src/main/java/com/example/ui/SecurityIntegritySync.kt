/*
 * Forwards one security integrity check entry to the platform audit-log sync.
 */
package com.example.ui

import com.example.data.local.SecurityAuditLogEntity

internal suspend fun MainViewModel.syncSecurityIntegrityCheck(check: SecurityAuditLogEntity) {
    firestorePlatformSync.syncSecurityAuditLog(check)
}
