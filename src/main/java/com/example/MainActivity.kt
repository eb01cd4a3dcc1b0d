/*
 * Hosts the single Compose screen and routes incoming intents into MainViewModel. onCreate runs
 * each startup step in its own runCatching, so one failing step does not stop the others. It then
 * handles any social-auth callback or notification extra before composing the UI. The composition
 * reads theme, language and style flows from the view model, picks the layout direction from the
 * language and wraps MainAppScreen in SoluhogarTheme. onNewIntent repeats the intent handling for
 * a running activity, and onResume keeps background sync going while an account is signed in.
 */
package com.example

import android.os.Bundle
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.ViewModelProvider
import com.example.background.NotificationDispatcher
import com.example.data.preferences.AppPreferencesManager
import com.example.data.remote.configureAppCheck
import com.example.ui.MainAppScreen
import com.example.ui.MainViewModel
import com.example.ui.auth.SocialAuthManager
import com.example.ui.localization.AppLocalization
import com.example.ui.localization.LocalAppLanguage
import com.example.ui.theme.SoluhogarTheme

class MainActivity : ComponentActivity() {

    /**
     * The factory gives the view model the Application; being activity-scoped, the same instance
     * survives configuration changes and is passed to MainAppScreen.
     */
    private val viewModel: MainViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching {
            configureAppCheck(this, intent)
        }
        runCatching {
            NotificationDispatcher.ensureChannelsCreated(this)
        }
        runCatching {
            window.setBackgroundDrawableResource(android.R.color.white)
        }
        runCatching {
            enableEdgeToEdge()
        }
        runCatching {
            // Handles the intent that launched the activity; intents delivered to an existing
            // instance go through onNewIntent instead.
            handleSocialAuthIntent(intent)
        }
        runCatching {
            handleNotificationIntent(intent)
        }

        setContent {
            // Theme settings collected from the view model's state flows
            val currentPalette by viewModel.currentPalette.collectAsState()
            val customDarkMode by viewModel.isDarkMode.collectAsState()
            val fontStyle by viewModel.currentFontStyle.collectAsState()
            val cornerStyle by viewModel.currentCornerStyle.collectAsState()
            val visualDensity by viewModel.currentVisualDensity.collectAsState()
            val appLanguage by viewModel.appLanguage.collectAsState()

            // Any language for which isRtl returns true flips the whole UI to right-to-left
            // through LocalLayoutDirection.
            val layoutDirection = if (AppLocalization.isRtl(appLanguage)) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            }

            CompositionLocalProvider(
                LocalAppLanguage provides appLanguage,
                LocalLayoutDirection provides layoutDirection
            ) {
                // A null dark-mode value means the user made no choice, so the system setting
                // decides; true or false overrides it.
                val isDarkTheme = customDarkMode ?: isSystemInDarkTheme()

                SoluhogarTheme(
                    palette = currentPalette,
                    darkTheme = isDarkTheme,
                    fontStyle = fontStyle,
                    cornerStyle = cornerStyle,
                    visualDensity = visualDensity,
                    dynamicColor = false
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        MainAppScreen(viewModel = viewModel)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reads the StateFlow's current value directly, so only a signed-in account restarts
        // background sync on each resume.
        if (viewModel.currentAccount.value != null) {
            viewModel.ensureBackgroundSyncRunning()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        runCatching {
            // setIntent makes later getIntent calls return this newer intent. All three calls
            // share one runCatching, so an exception in auth handling skips the notification
            // handling.
            setIntent(intent)
            handleSocialAuthIntent(intent)
            handleNotificationIntent(intent)
        }
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // A null intent or an absent extra both yield false, so ordinary launches return
        // immediately.
        val openNotificationCenter = intent?.getBooleanExtra(
            "extra_open_notification_center",
            false
        ) == true
        if (!openNotificationCenter) return

        // A stored session also counts, so the center opens even while currentAccount is still
        // null; with neither, the extra is ignored.
        val hasSession = viewModel.currentAccount.value != null ||
            AppPreferencesManager.loadActiveSession(this) != null
        if (hasSession) {
            viewModel.openNotificationCenter()
        }
    }

    private fun handleSocialAuthIntent(intent: Intent?) {
        // Both a parse exception and a null profile end handling here, so intents without callback
        // data do nothing.
        val profile = runCatching {
            SocialAuthManager.parseCallbackUri(intent?.data)
        }.getOrNull() ?: return
        viewModel.handleSocialAuthProfile(profile) { _, msg ->
            runOnUiThread {
                runCatching {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
