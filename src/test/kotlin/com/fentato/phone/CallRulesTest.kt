/*
 * Checks how call outcomes become on-screen text, how the SIP session moves between states, how
 * the Linphone wrapper turns core call states into call phases, and how SIP accounts are
 * configured. CallEndReasonsTest calls the pure resolver directly. CallRulesTest drives SipSession
 * through a fake ApiService on a test dispatcher, so virtual time decides when each retry happens.
 * The call-state test injects states into Call objects and idles the main looper before each
 * check. The account test configures credentials both before and after the core exists.
 */
package com.fentato.phone

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentato.phone.data.api.ApiService
import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.auth.EncryptedSipCredentialStore
import com.fentato.phone.data.models.User
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.OtherPhone
import com.fentato.phone.voip.CallDirection
import com.fentato.phone.voip.CallEndReasons
import com.fentato.phone.voip.CallPhase
import com.fentato.phone.voip.LinphoneManager
import com.fentato.phone.voip.SipAccountManager
import com.fentato.phone.voip.SipCredentials
import com.fentato.phone.voip.SipSession
import com.fentato.phone.voip.SipUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Address
import org.linphone.core.Call
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

/** CallEndReasons: keywords first (cancel before busy), then direction and ring time, then the abnormal flag. */
class CallEndReasonsTest {
    /**
     * Defaults are an outgoing call, not abnormal, the never flag false and no ring time, so each
     * case sets only what its branch needs.
     */
    private fun r(msg: String, abnormal: Boolean = false, dir: CallDirection = CallDirection.Outgoing, never: Boolean = false, ms: Long? = null) =
        CallEndReasons.resolve(msg, abnormal, dir, never, ms)

    @Test
    fun eachBranchGivesItsLine() {
        // The message holds both a busy and a cancel keyword, so the cancel check must come first.
        assertEquals("Cancelled", r("Busy: call CANCELLED", true))
        assertEquals("No answer", r("Request Timeout: not answered", true, never = true, ms = 1))
        assertEquals("Busy", r("Busy Here", true, never = true, ms = 1))
        assertEquals("User not found", r("SIP/2.0 404", true))
        // An incoming call reads as missed even though the text says declined and the call is not
        // abnormal, because direction is checked before ring time.
        assertEquals("Missed call", r("Call declined", dir = CallDirection.Incoming, never = true, ms = 60_000))
        // These three cases fix the 10 000 ms boundary: 9 999 ms reads Declined, 10 000 ms reads
        // No answer, and a null time also reads No answer.
        assertEquals("Declined", r("Call declined", true, never = true, ms = 9_999))
        assertEquals("No answer", r("Call declined", true, never = true, ms = 10_000))
        assertEquals("No answer", r("Call declined", true, never = true))
        // With no keyword left, the abnormal flag alone chooses between Call failed and the plain
        // Call ended.
        assertEquals("Call failed", r("Media lost", true))
        assertEquals("Call ended", r("Call terminated"))
    }
}

/** SipSession's state mapping and 5xx retry; LinphoneManager's mapping of the core's call states. */
@RunWith(HostRunner::class)
class CallRulesTest {
    private val app = ApplicationProvider.getApplicationContext<FentatoApp>()
    private val user = User("u1", "u@example.com", true, true, "2026-01-01T00:00:00Z")

    /** Serves GET .../sip with the next status of [statuses] and counts the calls. */
    private class SipApi(var statuses: List<Int>) : ApiService {
        // Indexes statuses, so a round that asks for more answers than the list holds fails with
        // an out-of-bounds error; the test resets it between rounds.
        var calls = 0
        override suspend fun get(url: String): Response<ResponseBody> {
            val status = statuses[calls++]
            // A non-200 status gets an error body of "{}". A 200 gets the credential JSON whose
            // extension, 20042, the state assertions expect.
            return if (status != 200) Response.error(status, "{}".toResponseBody())
            else Response.success("""{"extension":"20042","username":"20042","sip_password":"pw","sip_host":"127.0.0.1","sip_port":5060,"sip_transport":"udp"}""".toResponseBody())
        }
        override suspend fun post(url: String, body: RequestBody) = TODO()
        override suspend fun put(url: String, body: RequestBody) = TODO()
        override suspend fun patch(url: String, body: RequestBody) = TODO()
        override suspend fun delete(url: String) = TODO()
        override suspend fun deleteWithBody(url: String, body: RequestBody) = TODO()
    }

    @Test
    fun sipSessionMapsStatesAndRetries5xx() = runTest {
        // Two server errors, then success: three calls in all.
        val api = SipApi(listOf(503, 500, 200))
        // The session's scope shares the test scheduler, so advanceTimeBy and advanceUntilIdle
        // drive its retry delays.
        val scope = CoroutineScope(StandardTestDispatcher(testScheduler))
        val auth = AuthSession(app.container.authRepository, scope)
        val linphone = LinphoneManager(app)
        val store = EncryptedSipCredentialStore(app)
        val session = SipSession(scope, FentatoApi(api, Json), store, SipAccountManager(linphone), linphone, auth, { "x" }, { "d1" })
        runCurrent()
        assertEquals(SipUiState.Offline, session.state.value)
        auth.onAuthenticated(user)
        runCurrent()
        assertEquals(SipUiState.Connecting, session.state.value)
        // The first fetch is already counted at 1 999 ms; the second comes only once time passes 2
        // 000 ms, which is the first retry delay.
        advanceTimeBy(1_999)
        assertEquals(1, api.calls)
        advanceTimeBy(2)
        assertEquals(2, api.calls)
        // The third answer is a 200. The session then registers with that extension and saves the
        // credentials.
        advanceUntilIdle()
        assertEquals(3, api.calls)
        assertEquals(SipUiState.Registering("20042"), session.state.value)
        assertEquals("20042", store.load()?.extension)
        // Each registration state injected into the manager must map onto the UI state paired with
        // it; Progress after Failed returns to Registering.
        for ((reg, ui) in listOf(RegistrationState.Ok to SipUiState.Online("20042"),
            RegistrationState.Failed to SipUiState.Failed("20042", "Registration failed. Try again later."),
            RegistrationState.Progress to SipUiState.Registering("20042"))) {
            linphone.registrationForTesting(reg)
            runCurrent()
            assertEquals(ui, session.state.value)
        }
        auth.logout()
        runCurrent()
        assertEquals(SipUiState.Offline, session.state.value)
        // Logging out both empties the state and deletes the stored credentials.
        assertNull(store.load())
        // A 4xx is not retried; four 5xx answers (2 + 5 + 10 s apart) give up.
        for ((statuses, calls) in listOf(listOf(404, 200) to 1, List(5) { 503 } to 4)) {
            // Both the statuses and the counter are reset, so each round starts reading from its
            // first status.
            api.statuses = statuses
            api.calls = 0
            val start = currentTime
            auth.onAuthenticated(user)
            advanceUntilIdle()
            assertEquals(calls, api.calls)
            // A 404 stops at once with no wait. Five 503s use only four answers, and 2 000 + 5 000
            // + 10 000 ms of virtual time pass before the session gives up.
            assertEquals(if (calls == 4) 17_000L else 0L, currentTime - start)
            assertEquals(SipUiState.Offline, session.state.value)
            // Logging out each round lets the next onAuthenticated start a fresh attempt.
            auth.logout()
            runCurrent()
        }
        // The session runs in its own scope, not the test's, so cancelling it stops its
        // coroutines.
        scope.cancel()
    }

    @Test
    fun linphoneManagerMapsCallStates() {
        Backend.start()
        val linphone = app.container.linphoneManager
        // The real core is needed to build the Call objects that report feeds states into.
        val core = linphone.coreOrNull()!!
        fun report(call: Call, state: Call.State, message: String = "") {
            call.set(state, message)
            // Idling the main looper lets whatever the state change posts there run before snap
            // reads the result.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun snap() = linphone.currentCall.value!!

        // An outgoing call the other phone declines within 10 s reads "Declined", as an error.
        val other = OtherPhone(app)
        linphone.dial(other.extension)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallPhase.Ringing, snap().phase)
        other.log.call!!.decline(Reason.Declined)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CallPhase.Ended, "Declined", true), listOf(snap().phase, snap().endReason, snap().endedAbnormally))

        // Incoming: answered once; StreamsRunning and a re-INVITE keep it established from the same start.
        val incoming = Call(core, Call.Dir.Incoming, Address("20777", "127.0.0.1"))
        // The remote username is taken from the address the Call was built with.
        report(incoming, Call.State.PushIncomingReceived)
        assertEquals(listOf(CallPhase.Incoming, "20777"), listOf(snap().phase, snap().remoteUsername))
        // Early media before the answer leaves it incoming, with no timer.
        report(incoming, Call.State.IncomingEarlyMedia)
        assertEquals(listOf(CallPhase.Incoming, null), listOf(snap().phase, snap().establishedAtMs))
        report(incoming, Call.State.Connected)
        val at = snap().establishedAtMs!!
        // Waiting a few milliseconds means any later reset of the start time would produce a
        // different value and fail the comparison below.
        Thread.sleep(5)
        for (s in listOf(Call.State.StreamsRunning, Call.State.Updating)) {
            report(incoming, s)
            assertEquals(listOf(CallPhase.Established, at), listOf(snap().phase, snap().establishedAtMs))
        }
        // Released and Idle arrive after End and must leave the ended phase, reason and normal-end
        // flag as End set them.
        report(incoming, Call.State.End, "Call terminated")
        report(incoming, Call.State.Released)
        report(incoming, Call.State.Idle)
        assertEquals(listOf(CallPhase.Ended, "Call ended", false), listOf(snap().phase, snap().endReason, snap().endedAbnormally))
        // Only clearCallUi takes the ended call back to Idle.
        linphone.clearCallUi()
        assertEquals(CallPhase.Idle, snap().phase)

        // Outgoing progress and early media read as outgoing, ringing as ringing; a busy answer ends it.
        val outgoing = Call(core, Call.Dir.Outgoing, Address("20778", "127.0.0.1"))
        for ((s, p) in listOf(Call.State.OutgoingInit to CallPhase.Outgoing, Call.State.OutgoingEarlyMedia to CallPhase.Outgoing,
            Call.State.OutgoingRinging to CallPhase.Ringing, Call.State.Error to CallPhase.Ended)) {
            // Every state carries the busy text, but it only matters once Error ends the call,
            // which then reads Busy and abnormal.
            report(outgoing, s, "Busy Here")
            assertEquals(p, snap().phase)
        }
        assertEquals(listOf("Busy", true), listOf(snap().endReason, snap().endedAbnormally))

        // A core that starts no call (it is at its call limit) ends the attempt at once as failed.
        core.maxCalls = 0
        linphone.dial(other.extension)
        // No looper idle is needed here, since the failure shows as soon as dial returns.
        assertEquals(listOf(CallPhase.Ended, "Dial failed", true), listOf(snap().phase, snap().endReason, snap().endedAbnormally))
    }

    /** SipAccountManager: credentials cached before the core is ready are applied once it is; clear without a core forgets them. */
    @Test
    fun sipAccountManagerAppliesCachedCredentialsAndClearsWithoutCore() {
        val linphone = LinphoneManager(app)
        val accounts = SipAccountManager(linphone)
        val creds = SipCredentials("20042", "pw", "127.0.0.1", "udp")
        // This first configure runs before any core exists, so the credentials can only be cached.
        accounts.configure(creds)
        linphone.initialize()
        accounts.configure(creds)
        // Two configure calls still leave exactly one account, carrying the extension as its
        // identity username.
        assertEquals("20042", linphone.coreOrNull()!!.accountList.single().params.identityAddress!!.username)
        linphone.shutdown()
        // Clearing after shutdown, with no core present, still reports the account as not
        // configured.
        accounts.clear()
        assertFalse(accounts.isConfigured)
    }
}
