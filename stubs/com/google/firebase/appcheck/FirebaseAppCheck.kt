/*
 * Stand-in for the Firebase App Check library (com.google.firebase:firebase-appcheck), which Maven
 * Central does not serve; it is not the real service and attests nothing. It only keeps the
 * provider factory installed for each FirebaseApp.
 */
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

/** Builds the provider that attests the app's requests; see the debug and playintegrity packages. */
interface AppCheckProviderFactory

class FirebaseAppCheck private constructor(private val app: FirebaseApp) {

    @Volatile
    private var providerFactory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instances = HashMap<String, FirebaseAppCheck>()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = synchronized(instances) {
            val app = FirebaseApp.getInstance()
            instances[app.name]?.takeIf { it.app === app } ?: FirebaseAppCheck(app).also { instances[app.name] = it }
        }
    }
}
