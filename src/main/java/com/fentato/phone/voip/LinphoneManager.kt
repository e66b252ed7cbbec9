package com.fentato.phone.voip

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.GlobalState
import org.linphone.core.ProxyConfig
import org.linphone.core.Reason
import org.linphone.core.RegistrationState

/**
 * Thin wrapper exposing a single Linphone/Liblinphone Core to the rest of the app.
 */
class LinphoneManager(private val context: Context) {

    @Volatile
    private var core: Core? = null

    private val globalStateFlow = MutableStateFlow<GlobalState?>(null)
    val globalState: StateFlow<GlobalState?> = globalStateFlow.asStateFlow()

    private val registrationFlow = MutableStateFlow<RegistrationState?>(null)
    val registration: StateFlow<RegistrationState?> = registrationFlow.asStateFlow()

    private val coreStateFlow = MutableStateFlow<LinphoneState>(LinphoneState.Uninitialized)
    val state: StateFlow<LinphoneState> = coreStateFlow.asStateFlow()

    private val currentCallFlow = MutableStateFlow<CallSnapshot?>(null)
    val currentCall: StateFlow<CallSnapshot?> = currentCallFlow.asStateFlow()

    @Volatile
    private var liveCall: Call? = null

    // Tracks when the live call was established, for duration reporting.
    @Volatile
    private var establishedAtMs: Long? = null

    // Remote number captured when a call attempt starts (falls back if Idle has no name).
    @Volatile
    private var lastRemote: String? = null

    @Volatile
    private var lastRemoteAddress: String? = null

    /**
     * True once the core exists and its global state is On or Ready.
     */
    val coreReady: Boolean
        get() = core != null && isCoreReadyState(globalStateFlow.value)

    fun isInitialized(): Boolean = core != null

    /** Idempotent. Safe to call from Application scope. Never throws on failure. */
    @Synchronized
    fun initialize() {
        // An existing core re-reports Ready and is left alone, so repeated calls never build a
        // second core.
        if (core != null) {
            coreStateFlow.value = LinphoneState.Ready
            return
        }

        coreStateFlow.value = LinphoneState.Initializing
        try {
            val factory = Factory.instance()
            // Native verbose logging stays off.
            factory.setDebugMode(false, "fentato")

            val instance = factory.createCore(null, null, context)
            // The listener is attached before start() so global-state changes raised while
            // starting reach the flows.
            instance.addListener(listener)
            instance.start()

            // The field is set only after start() returns; if anything above throws, core stays
            // null and the catch reports Failed.
            core = instance
            // Seeds the flow from the instance itself, so it does not depend on a callback having
            // arrived yet.
            globalStateFlow.value = instance.globalState
            registrationFlow.value = null
            currentCallFlow.value = null
            coreStateFlow.value = LinphoneState.Ready
            Log.i("FentatoLinphone", "Core initialized, globalState=${globalStateFlow.value}")
        } catch (t: Throwable) {
            core = null
            // The reason is the exception message, or fixed text when the message is null.
            coreStateFlow.value = LinphoneState.Failed(
                t.message ?: "Linphone initialization failed",
            )
            Log.w("FentatoLinphone", "Core initialization failed: ${t.message ?: t.javaClass.simpleName}", t)
        }
    }

    /**
     * The Linphone core instance, or null when it is not initialized.
     */
    @Synchronized
    fun coreOrNull(): Core? = core

    /** Stop and recreate the core. */
    @Synchronized
    fun recreate() {
        // shutdown and initialize lock the same monitor; it is reentrant, so these nested calls do
        // not deadlock.
        shutdown()
        initialize()
    }

    /**
     * Blocks until the native core reaches [GlobalState.On]/[GlobalState.Ready], or [timeoutMs] passes.
     * Polls the native globalState every 100 ms; returns false if interrupted.
     */
    fun awaitReady(timeoutMs: Long = 10_000): Boolean {
        // A zero or negative timeout skips the loop and leaves only the final check; the default
        // 10 000 ms allows about 100 polls.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val c = coreOrNull()
            // Reads the native state directly rather than globalStateFlow, so it works even if no
            // callback has fired.
            val gs = if (c != null) c.globalState else null
            if (isCoreReadyState(gs)) {
                return true
            }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                return false
            }
        }
        // One last check catches a core that became ready during the final sleep.
        return isCoreReadyState(coreOrNull()?.globalState)
    }

    /** Start an outgoing call to [extension] on the registered domain. No-op if no core. */
    fun dial(extension: String) {
        val c = coreOrNull() ?: return
        // Recorded before any failure, so a later Idle with no remote name can still show this
        // number.
        lastRemote = extension
        try {
            val domain = c.defaultAccount?.params?.identityAddress?.domain
            // Extension 101 with domain D gives "sip:101@D"; with no domain, just "sip:101".
            val uri = if (!domain.isNullOrEmpty()) "sip:$extension@$domain" else "sip:$extension"
            val address = c.interpretUrl(uri)
            // An unusable address ends the attempt at once with no live call; the trailing true
            // marks it as an error, like fromError below.
            if (address == null || !address.isValid) {
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Ended,
                    CallDirection.Outgoing,
                    extension,
                    null,
                    null,
                    null,
                    "Invalid number",
                    true,
                )
                return
            }
            // A core that starts no call gives null; that ends the attempt as a failed dial below.
            val call = c.inviteAddress(address) ?: throw IllegalStateException("No call started")
            liveCall = call
            establishedAtMs = null
            // A start time with no establishedAtMs lets End/Error treat the call as failed before
            // it was established.
            callStartedMs = System.currentTimeMillis()
            currentCallFlow.value = CallSnapshot(
                CallPhase.Outgoing,
                CallDirection.Outgoing,
                extension,
                remoteAddressString(call),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to dial $extension", e)
            currentCallFlow.value = CallSnapshot(
                CallPhase.Ended,
                CallDirection.Outgoing,
                extension,
                null,
                null,
                null,
                "Dial failed",
                true,
            )
        }
    }

    /** Accept the current incoming call. No-op if no live call. */
    fun accept() {
        // Copied into a local so a concurrent End clearing liveCall cannot null it between the
        // check and the call.
        val c = liveCall ?: return
        try {
            c.accept()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to accept call", e)
        }
    }

    /** Decline the current incoming call. No-op if no live call. */
    fun decline() {
        val c = liveCall ?: return
        try {
            c.decline(Reason.Declined)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decline call", e)
        }
    }

    /** Terminate any live call. No-op if no live call. */
    fun hangup() {
        val c = liveCall ?: return
        try {
            c.terminate()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to terminate call", e)
        }
    }

    /** Drop a finished call from the UI (back to Idle). Call after showing the ended state. */
    fun clearCallUi() {
        val snap = currentCallFlow.value ?: return
        // Only an Ended snapshot is cleared; null or an active phase is left as is, so a live call
        // is never hidden.
        if (snap.phase != CallPhase.Ended) return
        currentCallFlow.value = CallSnapshot(
            CallPhase.Idle,
            snap.direction,
            snap.remoteUsername,
            snap.remoteAddress,
        )
    }

    /** Mute or unmute the microphone on the live call. No-op if no live call. */
    fun setMuted(muted: Boolean) {
        val c = liveCall ?: return
        try {
            c.microphoneMuted = muted
        } catch (e: Exception) {
            Log.w(TAG, "Failed to setMuted", e)
        }
    }

    /**
     * Attempts to set audio route to speaker or earpiece (device type match).
     * Falls back to the first available device if the requested type is missing.
     */
    fun setSpeaker(speaker: Boolean) {
        val c = coreOrNull() ?: return
        try {
            val want = if (speaker) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
            // If no device matches, the first device is used; an empty list leaves the output
            // unchanged.
            val dev = c.audioDevices.find { it.type == want } ?: c.audioDevices.firstOrNull()
            if (dev == null) return
            c.defaultOutputAudioDevice = dev
        } catch (e: Exception) {
            Log.w(TAG, "Failed to setSpeaker", e)
        }
    }

    // --- call listener ----------------------------------------------------

    private fun handleCallState(call: Call, state: Call.State, message: String) {
        // Released calls need no UI update.
        when (state) {
            // Returning here also skips the lastRemote updates at the end.
            Call.State.Released -> return
            else -> Unit
        }
        val dir = directionOf(call)
        val remote = remoteUsername(call)
        val remoteAddress = remoteAddressString(call)

        when (state) {
            // Early media offered before the answer leaves the call unanswered, so it stays Incoming.
            Call.State.IncomingReceived, Call.State.PushIncomingReceived, Call.State.IncomingEarlyMedia -> {
                liveCall = call
                establishedAtMs = null
                // An earlier start time is kept, e.g. when a push notice precedes
                // IncomingReceived.
                if (callStartedMs == null) {
                    callStartedMs = System.currentTimeMillis()
                }
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Incoming,
                    dir,
                    remote,
                    remoteAddress,
                )
            }
            Call.State.OutgoingInit,
            Call.State.OutgoingProgress,
            Call.State.Updating,
            Call.State.EarlyUpdating,
            Call.State.OutgoingEarlyMedia,
            -> {
                // An already tracked call is never replaced by another call's progress.
                if (liveCall == null) liveCall = call
                // Updating/EarlyUpdating on a call that was already established keeps it
                // Established instead of falling back to Outgoing.
                if (establishedAtMs != null) {
                    currentCallFlow.value = CallSnapshot(
                        CallPhase.Established,
                        dir,
                        remote,
                        remoteAddress,
                        establishedSeconds(),
                        establishedAtMs,
                    )
                } else {
                    currentCallFlow.value = CallSnapshot(
                        CallPhase.Outgoing,
                        dir,
                        remote,
                        remoteAddress,
                    )
                }
            }
            Call.State.OutgoingRinging -> {
                if (liveCall == null) liveCall = call
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Ringing,
                    dir,
                    remote,
                    remoteAddress,
                )
            }
            Call.State.Connected,
            Call.State.StreamsRunning,
            -> {
                if (liveCall == null) liveCall = call
                // Set only once, so a later StreamsRunning or Connected does not restart the
                // timer.
                if (establishedAtMs == null) {
                    establishedAtMs = System.currentTimeMillis()
                }
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Established,
                    dir,
                    remote,
                    remoteAddress,
                    establishedSeconds(),
                    establishedAtMs,
                )
            }
            Call.State.End, Call.State.Error -> {
                val fromError = state == Call.State.Error
                // Captured before the fields are cleared below.
                val startedMs = callStartedMs
                val failedBeforeEstablished = startedMs != null && establishedAtMs == null
                liveCall = null
                establishedAtMs = null
                callStartedMs = null
                // Started at 1000 ms and ended at 4500 ms gives 3500; null when no start time was
                // recorded.
                val durationMs = startedMs?.let { System.currentTimeMillis() - it }
                val endReason = CallEndReasons.resolve(
                    message,
                    fromError,
                    dir,
                    failedBeforeEstablished,
                    durationMs,
                )
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Ended,
                    dir,
                    remote,
                    remoteAddress,
                    null,
                    null,
                    endReason,
                    fromError,
                )
            }
            Call.State.Idle -> {
                // Nothing tracked means there is nothing to reset in the UI.
                if (liveCall == null && lastRemote == null) {
                    return
                }
                // Keeps the end reason on screen until clearCallUi moves it to Idle.
                if (currentCallFlow.value?.phase == CallPhase.Ended) {
                    return
                }
                liveCall = null
                establishedAtMs = null
                callStartedMs = null
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Idle,
                    dir,
                    remote ?: lastRemote,
                    remoteAddress ?: lastRemoteAddress,
                )
            }
            else -> {
                // Other states are ignored unless a call is tracked, and are then shown as
                // Established.
                if (liveCall == null) return
                currentCallFlow.value = CallSnapshot(
                    CallPhase.Established,
                    dir,
                    remote,
                    remoteAddress,
                    establishedSeconds(),
                    establishedAtMs,
                )
            }
        }
        // Only non-empty values are kept, so a blank update never erases the fallback used by
        // Idle.
        remote?.takeIf { it.isNotEmpty() }?.let { lastRemote = it }
        remoteAddress?.takeIf { it.isNotEmpty() }?.let { lastRemoteAddress = it }
    }

    private fun directionOf(call: Call): CallDirection =
        if (call.dir == Call.Dir.Incoming) CallDirection.Incoming else CallDirection.Outgoing

    private fun remoteUsername(call: Call?): String? {
        val address = try {
            call?.remoteAddress
        } catch (e: Exception) {
            null
        }
        // An empty username is reported as null, like a missing address.
        return address?.username?.ifEmpty { null }
    }

    private fun remoteAddressString(call: Call?): String? =
        try {
            call?.remoteAddressAsString
        } catch (e: Exception) {
            null
        }

    /**
     * Start of the current attempt; null between calls.
     */
    private var callStartedMs: Long? = null

    private fun establishedSeconds(): Long? =
        establishedAtMs?.let { ((System.currentTimeMillis() - it) / 1000).coerceAtLeast(0) }

    private val listener = object : CoreListenerStub() {
        override fun onGlobalStateChanged(
            core: Core,
            state: GlobalState,
            message: String,
        ) {
            Log.i("FentatoLinphone", "globalState -> $state ($message)")
            globalStateFlow.value = state
        }

        override fun onRegistrationStateChanged(
            core: Core,
            proxyConfig: ProxyConfig,
            state: RegistrationState,
            message: String,
        ) {
            registrationFlow.value = state
        }

        override fun onCallStateChanged(
            core: Core,
            call: Call,
            state: Call.State,
            message: String,
        ) = handleCallState(call, state, message)
    }

    /** Idempotent teardown: removes listener, stops the core, and fully clears internal state. */
    @Synchronized
    fun shutdown() {
        core?.let { c ->
            // Best-effort teardown.
            try {
                // Removed first so stop() does not push states into flows that are cleared below.
                c.removeListener(listener)
            } catch (e: Exception) {
            }
            // Give the native core a moment to stop.
            try {
                c.stop()
                // The 200 ms sleep holds the monitor, so initialize and coreOrNull block
                // meanwhile.
                Thread.sleep(200)
            } catch (e: Exception) {
                Log.w(TAG, "Error while stopping Linphone Core", e)
            }
        }
        // Everything is reset even if stop() threw, so a following initialize starts fresh.
        core = null
        liveCall = null
        establishedAtMs = null
        callStartedMs = null
        lastRemote = null
        lastRemoteAddress = null
        globalStateFlow.value = null
        registrationFlow.value = null
        currentCallFlow.value = null
        coreStateFlow.value = LinphoneState.Uninitialized
    }

    // Test-only seams for the JVM unit test: lets us drive the state
    // without a real native core.
    internal fun callSnapshotForTesting(snapshot: CallSnapshot?) {
        currentCallFlow.value = snapshot
    }

    internal fun registrationForTesting(value: RegistrationState?) {
        registrationFlow.value = value
    }

    internal fun globalStateForTesting(value: GlobalState?) {
        globalStateFlow.value = value
    }

    companion object {
        const val TAG = "LinphoneManager"

        // True for the global states in which the core is usable.
        fun isCoreReadyState(gs: GlobalState?): Boolean =
            gs == GlobalState.On || gs == GlobalState.Ready
    }
}
