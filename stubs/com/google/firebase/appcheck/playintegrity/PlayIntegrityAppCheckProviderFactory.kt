/*
 * Stand-in for the Firebase App Check Play Integrity provider
 * (com.google.firebase:firebase-appcheck-playintegrity), not the real one: a factory with nothing
 * to build, for release builds.
 */
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
