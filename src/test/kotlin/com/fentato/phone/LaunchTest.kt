/*
 * Launches MainActivity on the real application and checks startup: both notification channels
 * exist, the auth state settles on LoggedOut, and the login screen shows its Email field and
 * Create account.
 */
package com.fentato.phone

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.push.FentatoFcmService
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The real FentatoApp makes its channels and starts the container; signed out, login shows. */
@RunWith(HostRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchSignedOutShowsLogin() {
        val app = rule.activity.application as FentatoApp
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(FentatoFcmService.CHANNEL_MESSAGES))
        assertNotNull(nm.getNotificationChannel(FentatoFcmService.CHANNEL_CALLS))
        // The auth state is awaited for up to ten seconds rather than read once, so the check does
        // not depend on when startup finishes.
        rule.waitUntil(10_000) { app.container.authSession.state.value == AuthState.LoggedOut }
        rule.onNodeWithText("Email").assertExists()
        rule.onNodeWithText("Create account").assertExists()
    }
}
