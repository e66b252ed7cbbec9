/*
 * Signs a new user in through MainActivity and waits until SIP is registered and the chat socket
 * is connected. It then feeds one call push and one message push to the FCM service. Both must be
 * logged as skipped, in that order, with no service started and no notification posted.
 */
package com.fentato.phone.push

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fentato.phone.FentatoApp
import com.fentato.phone.MainActivity
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.PushParty
import com.fentato.phone.testing.await
import com.fentato.phone.testing.fcm
import com.fentato.phone.testing.online
import com.fentato.phone.testing.push
import com.fentato.phone.testing.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(HostRunner::class)
class PushSkipTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    /** While SIP is registered a call push, and while the socket is connected a message push, is left to the live path. */
    @Test
    fun pushesSkippedWhileLivePathsAreUp() {
        val app = rule.activity.application as FentatoApp
        rule.signIn(PushParty(app).register(keys = false))
        // Both live paths must be up before the pushes arrive, or the pushes would be handled
        // instead of skipped.
        rule.await { app.container.linphoneManager.registration.value == RegistrationState.Ok && app.container.chatRealtime.connected.value }
        online(app)
        // Clears services started during sign-in so the check below sees only what the pushes
        // start.
        shadowOf(app).clearStartedServices()
        fcm().onMessageReceived(push("type" to "call.incoming", "call_id" to "c1", "caller_ext" to "20123"))
        fcm().onMessageReceived(push("type" to "message.created", "conversation_id" to "c2", "message_id" to "m2"))
        rule.waitForIdle()
        // Exact equality means nothing else was logged under the service's tag, so neither push
        // did any further work.
        assertEquals(
            listOf("call.incoming c1 skipped: SIP already registered (live path)", "message.created m2 skipped: WS connected"),
            ShadowLog.getLogsForTag("FentatoFcmService").map { it.msg },
        )
        // No call service was started for the skipped call push.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
