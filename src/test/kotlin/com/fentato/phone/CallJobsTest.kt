/*
 * Runs call scenarios through MainActivity against the backend and OtherPhone, a second phone that
 * dials or answers on the same exchange. The tests check both the screen and the Linphone call and
 * account state. signInNewUser registers and signs in a fresh user and returns its SIP extension.
 * Permission requests and started services are answered or inspected through Robolectric shadows,
 * because no system dialog or service lifecycle runs here. phase reads the current call's phase
 * from the container's linphoneManager.
 */
package com.fentato.phone

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.CallLog
import com.fentato.phone.testing.OtherPhone
import com.fentato.phone.testing.signInNewUser
import com.fentato.phone.testing.until
import com.fentato.phone.voip.CallPhase
import com.fentato.phone.voip.FentatoCoreService
import com.fentato.phone.voip.SipUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Calls through the real app, with a second phone on the Linphone stand-in's exchange. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as FentatoApp

    @Before
    fun backend() = Backend.start()

    /**
     * Uses the rule's until helper to wait until some node shows exactly this text.
     */
    private fun waitText(text: String) = rule.until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the round call control above [label]. */
    private fun tap(label: String) = rule.onNodeWithText(label).performTouchInput { click(Offset(centerX, -20.dp.toPx())) }

    /**
     * Presses the clickable key whose whole text is this single character.
     */
    private fun key(k: Char) = rule.onNode(hasText("$k") and hasClickAction()).performClick()

    /**
     * This is null when no call is current.
     */
    private val phase get() = app.container.linphoneManager.currentCall.value?.phase

    /** The device's SIP account is fetched, stored, registered (home and dialer read online); sign-out clears it. */
    @Test
    fun sipProvisioningRegistersAndSignOutClears() {
        val ext = rule.signInNewUser(app)
        val c = app.container
        // The stored extension and the registered account's identity username must both equal the
        // one signInNewUser returned.
        assertEquals(ext, c.sipCredentialStore.load()?.extension)
        assertEquals(ext, c.linphoneManager.coreOrNull()!!.accountList.single().params.identityAddress!!.username)
        rule.onNodeWithText("SIP $ext · online").assertExists()
        // An engine restart while signed in registers the account on the new core.
        c.linphoneManager.recreate()
        // Waits until the new core has an account and the SIP session reports Online.
        rule.until { c.linphoneManager.coreOrNull()!!.accountList.isNotEmpty() && c.sipSession.state.value is SipUiState.Online }
        rule.onNodeWithText("Dialer").performClick()
        waitText("Fentato extension (20000–29999) or short number (100–9000)")
        rule.onNodeWithText("SIP $ext · online").assertExists()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Sign out").performClick()
        waitText("Create account")
        assertNull(c.sipCredentialStore.load())
        // Sign-out removes both the stored credentials and the core's account.
        assertTrue(c.linphoneManager.coreOrNull()!!.accountList.isEmpty())
        val other = OtherPhone(app)
        other.dial(ext)
        rule.until { other.last()?.first == Call.State.Released }
        // Dialing the old extension now fails with "Not Found", so it is no longer registered.
        assertTrue(other.log.states.contains(Call.State.Error to "Not Found"))
    }

    /** Keypad, 16-digit cap, backspace, call button only when registered, microphone asked, dial (unknown extension). */
    @Test
    fun dialerKeypadCapPermissionAndDial() {
        rule.signInNewUser(app)
        rule.onNodeWithText("Dialer").performClick()
        val call = rule.onNode(hasText("Call") and hasClickAction())
        // With no number entered, the button is disabled.
        call.assertIsNotEnabled()
        "12345678901234567".forEach(::key)
        // Seventeen digits are typed, and only the first 16 are kept.
        rule.onNodeWithText("1234567890123456").assertExists()
        rule.onNodeWithContentDescription("Delete").performClick()
        // Delete removes the last digit, leaving 15.
        rule.onNodeWithText("123456789012345").assertExists()
        call.assertIsEnabled()
        app.container.linphoneManager.registrationForTesting(RegistrationState.Failed)
        // A failed registration disables the button even though a number is entered.
        call.assertIsNotEnabled()
        app.container.linphoneManager.registrationForTesting(RegistrationState.Ok)
        dismissNotificationsRequest()
        call.performClick()
        // lastRequestedPermission holds the request code and permissions the activity asked for.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Grants the permission in the shadow, then delivers the result to the activity as the
        // system would.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The number belongs to no user, so the call fails with this message.
        waitText("User not found")
    }

    @Test
    fun dialerPlacesNoCallWhenTheMicrophoneIsRefused() {
        rule.signInNewUser(app)
        rule.onNodeWithText("Dialer").performClick()
        "123".forEach(::key)
        dismissNotificationsRequest()
        rule.onNode(hasText("Call") and hasClickAction()).performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        // After the refusal and an idle UI, no call exists.
        assertNull(app.container.linphoneManager.currentCall.value)
    }

    /** Answers MainActivity's start-up notifications request as a user does; until then Android refuses other requests. */
    private fun dismissNotificationsRequest() =
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }

    /** A call to the other phone rings, connects with a running timer, mutes, goes to speaker, hangs up on both sides. */
    @Test
    fun outgoingCallRingsConnectsTogglesAndHangsUp() {
        val other = OtherPhone(app)
        // Granting the microphone up front means no permission request interrupts the call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.signInNewUser(app)
        val core = app.container.linphoneManager.coreOrNull()!!
        // This listener on the app's own core records every state its calls pass through.
        val mine = CallLog().also(core::addListener)
        rule.onNodeWithText("Dialer").performClick()
        other.extension.forEach(::key)
        rule.onNode(hasText("Call") and hasClickAction()).performClick()
        rule.until { phase == CallPhase.Ringing }
        assertEquals(Call.State.IncomingReceived, other.last()?.first)
        // The other phone is ringing, and this phone's first recorded state was OutgoingInit.
        assertEquals(Call.State.OutgoingInit, mine.states.first().first)
        rule.onNodeWithText("Connecting…").assertExists()
        other.log.call!!.accept()
        // The timer reads one second, so the call connected.
        waitText("00:01")
        tap("Mute")
        tap("Speaker on")
        rule.onNodeWithText("Unmute").assertExists()
        rule.onNodeWithText("Speaker off").assertExists()
        // The labels flipped, the real call is muted, and the core's output device is the speaker.
        assertTrue(mine.call!!.microphoneMuted)
        assertEquals(AudioDevice.Type.Speaker, core.defaultOutputAudioDevice!!.type)
        tap("Hang up")
        waitText("Call ended")
        // Hanging up here ends the call on the other phone with "Call terminated".
        assertTrue(other.log.states.contains(Call.State.End to "Call terminated"))
        rule.onNodeWithText("Tap to close").performClick()
        // Closing the ended screen returns the phase to Idle and removes the screen.
        rule.until { phase == CallPhase.Idle }
        rule.onNodeWithText("Call ended").assertDoesNotExist()
    }

    /** A call from the other phone shows the overlay; accept connects, decline ends it on both sides. */
    @Test
    fun incomingCallAcceptAndDecline() {
        val other = OtherPhone(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ext = rule.signInNewUser(app)
        other.dial(ext)
        waitText("Accept")
        rule.onNodeWithText(other.extension).assertExists()
        tap("Accept")
        // Accepting here brings the other phone's call to StreamsRunning.
        rule.until { other.last()?.first == Call.State.StreamsRunning }
        waitText("Hang up")
        // A remote hang-up also ends the call on this phone.
        other.log.call!!.terminate()
        waitText("Call ended")
        rule.onNodeWithText("Tap to close").performClick()
        rule.until { phase == CallPhase.Idle }
        other.dial(ext)
        waitText("Accept")
        tap("Decline")
        rule.until { other.last()?.first == Call.State.Released }
        // Declining gives the caller "Call declined" and leaves no call here.
        assertTrue(other.log.states.contains(Call.State.Error to "Call declined"))
        assertEquals(CallPhase.Idle, phase)
        rule.onNodeWithText("Accept").assertDoesNotExist()
    }

    /** While a call runs FentatoCoreService is started and in the foreground; it stops after the call. */
    @Test
    fun coreServiceInForegroundWhileCallRuns() {
        val other = OtherPhone(app)
        val ext = rule.signInNewUser(app)
        other.dial(ext)
        waitText("Accept")
        // Robolectric only records the service start, so the test reads the intent the app used.
        val started = shadowOf(app).nextStartedService
        assertEquals(FentatoCoreService::class.java.name, started.component!!.className)
        // The service is built from that same intent so its foreground notification can be
        // checked.
        val service = Robolectric.buildService(FentatoCoreService::class.java, started).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)
        other.log.call!!.terminate()
        // Once the remote side ends the call, the app stops the service.
        rule.until { shadowOf(app).nextStoppedService?.component?.className == FentatoCoreService::class.java.name }
    }
}
