/*
 * Outcome of one security check: passed, warning, or failed.
 */
package com.example.data.security

enum class SecurityStatus {
    PASSED, WARNING, FAIL
}
