/*
 * Sets up Firebase App Check before the first cloud call, so Firestore, Auth and the SoluBot AI
 * requests carry an attestation of this app. Debug builds install the debug provider, whose token
 * is registered by hand in the Firebase console; release builds use Play Integrity.
 */
package com.example.data.remote

import android.app.Activity
import android.content.Intent
import com.example.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

/**
 * Called from MainActivity.onCreate. The provider does not depend on how the activity was
 * launched, so the intent is not read. Without Firebase options in the resources no app can be
 * initialized and nothing is installed.
 */
@Suppress("UNUSED_PARAMETER")
fun configureAppCheck(activity: Activity, intent: Intent?) {
    val appContext = activity.applicationContext
    // Initializes the default app only if none exists yet, as the Firebase helpers beside this do.
    if (FirebaseApp.getApps(appContext).isEmpty() && FirebaseApp.initializeApp(appContext) == null) return
    FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
        if (BuildConfig.DEBUG) DebugAppCheckProviderFactory.getInstance()
        else PlayIntegrityAppCheckProviderFactory.getInstance()
    )
}
