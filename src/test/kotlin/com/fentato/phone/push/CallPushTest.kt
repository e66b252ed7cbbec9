package com.fentato.phone.push

import android.app.Notification
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentato.phone.FentatoApp
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.fcm
import com.fentato.phone.testing.push
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Factory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowService

@RunWith(HostRunner::class)
class CallPushTest {
    private val app = ApplicationProvider.getApplicationContext<FentatoApp>()

    /** A call push while SIP is not registered; the OS then runs the service the app started. */
    private fun callPush(vararg extra: Pair<String, String>): ShadowService {
        shadowOf(app).clearStartedServices()
        fcm().onMessageReceived(push("type" to "call.incoming", "call_id" to "c1", *extra))
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallPushService::class.java.name, intent.component?.className)
        return shadowOf(Robolectric.buildService(CallPushService::class.java, intent).create().startCommand(0, 1).get())
    }

    private fun ShadowService.text() = lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The service runs in the foreground with the caller's extension and stops by itself when no call comes. */
    @Test
    fun callPushRunsForegroundUntilItsWindowEnds() {
        val service = callPush("caller_ext" to "20123")
        assertEquals("Incoming call from 20123", service.text())
        pass(29)
        assertFalse(service.isStoppedBySelf)
        pass(2)
        assertTrue(service.isStoppedBySelf)
        assertEquals("Incoming call", callPush().text())
    }

    /** An earlier call's uncleared end does not count as the pushed call; a call that runs keeps the service past its window. */
    @Test
    fun serviceWaitsForANewCallAndStaysWhileItRuns() {
        val phone = app.container.linphoneManager
        phone.dial("29998") // nobody has this extension: the call ends at once and its end stays on record
        pass(1)
        val service = callPush()
        pass(10)
        assertFalse(service.isStoppedBySelf)
        // Another phone on the exchange, and a call to it.
        val other = Factory.instance().createCore(null, null, app).apply { start() }
        other.addAccount(other.createAccount(other.createAccountParams().apply {
            identityAddress = other.interpretUrl("sip:29999@127.0.0.1")
            setRegisterEnabled(true)
        }))
        other.addAuthInfo(Factory.instance().createAuthInfo("29999", null, "secret", null, null, "127.0.0.1"))
        other.ensureRegistered()
        phone.dial("29999")
        pass(25)
        assertFalse(service.isStoppedBySelf)
        phone.hangup()
        pass(4)
        assertFalse(service.isStoppedBySelf)
        pass(2)
        assertTrue(service.isStoppedBySelf)
    }
}
