/*
 * Stand-in for the Firebase App Check debug provider (com.google.firebase:firebase-appcheck-debug),
 * not the real one: a factory with nothing to build, for debug builds.
 */
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = DebugAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}
