/*
 * Follows one message push end to end. A peer registered on the backend sends into a direct chat
 * while the app's realtime socket is stopped, and a push handed straight to the FCM service must
 * produce a notification. The service's log tag confirms the message was fetched. Robolectric's
 * connectivity shadow then removes and restores the network to check the offline wait and that its
 * callback is unregistered. Finally, MainActivity is relaunched with the notification's saved
 * intent, standing in for a tap.
 */
package com.fentato.phone.push

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(HostRunner::class)
@Config(qualifiers = "h1000dp")
class MessagePushTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        // The backend is started once for the class, before any test.
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    /** With the socket down, a message push is fetched, decrypted and notified; tapping it opens the chat. */
    @Test
    fun messagePushNotifiesAndOpensTheChat() {
        val app = ApplicationProvider.getApplicationContext<FentatoApp>()
        // me publishes no keys at registration; the ensureInitialized call below publishes them,
        // as the comment there says.
        val me = PushParty(app).register(keys = false)
        val peer = PushParty(app).register()
        // The peer opens the direct chat before me signs in, so the conversation already exists
        // when the push arrives.
        val conv = runBlocking { peer.chat.startDirectChat(me.userId) }
        val first = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn(me)
        // This phone's keys are published, as the app does on its first send.
        runBlocking { app.container.chatRepository.ensureInitialized() }
        rule.await { app.container.chatRealtime.connected.value }
        // The user leaves the app and its live socket drops.
        first.close()
        // With the socket still connected the service would skip the push and log "WS connected",
        // as PushSkipTest shows.
        app.container.chatRealtime.stop()
        online(app)
        val sent = runBlocking { peer.chat.sendText(conv.id, "Hello from the peer") }
        // The push carries only ids; the message itself is fetched and decrypted by the service.
        fcm().onMessageReceived(push("type" to "message.created", "conversation_id" to conv.id, "message_id" to sent.id))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        rule.await { nm.allNotifications.isNotEmpty() }
        // The fetched marker in the service's log shows the text came from a fetch.
        assertTrue(ShadowLog.getLogsForTag("FentatoFcmService").any { "text=<fetched>" in it.msg })
        val n = nm.allNotifications.single()
        assertEquals(FentatoFcmService.CHANNEL_MESSAGES, n.channelId)
        // The notification text is the sender's email.
        assertEquals(peer.email, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Offline, a push waits for the network; when it comes back the wait's callback is unregistered.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Callbacks registered before the offline push, kept so the wait's own callback can be
        // picked out.
        val others = shadowOf(cm).networkCallbacks.toSet()
        // Empty capabilities leave the active network without internet, so the next push has to
        // wait.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        fcm().onMessageReceived(push("type" to "message.created", "conversation_id" to conv.id, "message_id" to sent.id))
        // The waiting push shows itself by registering one more network callback.
        rule.await { shadowOf(cm).networkCallbacks.size > others.size }
        online(app)
        (shadowOf(cm).networkCallbacks - others).forEach { it.onAvailable(cm.activeNetwork!!) }
        // A second fetch marker shows the waiting push went through.
        rule.await { ShadowLog.getLogsForTag("FentatoFcmService").count { "text=<fetched>" in it.msg } == 2 }
        // After the wait, the callback set is exactly what it was before, so the wait's callback
        // was removed.
        assertEquals(others, shadowOf(cm).networkCallbacks)
        // Opens the activity with the intent saved in the notification's content PendingIntent.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        rule.await { rule.onAllNodesWithText("Hello from the peer").fetchSemanticsNodes().isNotEmpty() }
    }
}
