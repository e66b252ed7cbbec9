package com.fentato.phone.voip

import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.data.auth.SipCredentialStore
import com.fentato.phone.data.models.DeviceSipAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.linphone.core.RegistrationState

/**
 * SIP provisioning, separate from [AuthSession]. The device's SIP account is fetched after login when
 * none is cached and persisted via [store]; on logout both are wiped and the account is cleared from
 * Linphone. [LinphoneManager] stays passive.
 *
 * State mapping: no credential -> Offline (Connecting while a fetch is running); reg Ok -> Online;
 * reg Failed -> Failed; any other registration state with a credential -> Registering.
 *
 * [resolveDeviceRowId] supplies the device row id. When it is null, fails or yields null, the id is
 * taken from the first active device in listDevices() whose identifier matches [deviceIdentifierProvider].
 */
class SipSession(
    private val scope: CoroutineScope,
    private val api: FentatoApi,
    private val store: SipCredentialStore,
    private val accountManager: SipAccountManager,
    private val linphone: LinphoneManager,
    private val authSession: AuthSession,
    private val deviceIdentifierProvider: () -> String,
    private val resolveDeviceRowId: (suspend () -> String?)? = null,
) {
    private val _state = MutableStateFlow<SipUiState>(SipUiState.Offline)
    val state: StateFlow<SipUiState> = _state.asStateFlow()

    /**
     * Seeded from the store, so a persisted account is reused on login without a fetch.
     */
    private val credentials = MutableStateFlow(store.load())
    private val fetching = MutableStateFlow(false)

    /** Handle of the in-flight ensure coroutine. Cancelled on logout and replaced on every new
     *  authenticated emission, so a stale fetch/configure cannot land after the account was cleared. */
    @Volatile private var ensureJob: Job? = null

    init {
        // Identity drives provisioning: configure on login, wipe on anything else.
        scope.launch {
            // StateFlow delivers the current auth state first, so construction already runs ensure
            // or wipe; starting while not authenticated clears the stored credential.
            authSession.state.collect { auth ->
                if (auth is AuthState.Authenticated) ensureConfigured() else unregisterInternal()
            }
        }
        // Engine readiness drives registration, decoupled from auth. A credential can arrive while the
        // engine is still Uninitialized, so it is kept and the account is configured once the engine is Ready.
        //   Ready -> configure if creds present, reloading them from the store after a teardown |
        //   Uninitialized after the engine was up -> forget the in-memory creds | anything else -> mark
        //   the engine as seen.
        // seenInitialized separates a teardown (engine up, then Uninitialized) from the initial
        // Uninitialized emission, so only a teardown drops the credential.
        scope.launch {
            var seenInitialized = false
            linphone.state.collect { st ->
                when (st) {
                    is LinphoneState.Ready -> {
                        seenInitialized = true
                        // The store holds the credential while signed in, so a restarted engine gets it back.
                        if (credentials.value == null) credentials.value = store.load()
                        credentials.value?.let { accountManager.configure(toSipCredentials(it)) }
                    }
                    is LinphoneState.Uninitialized -> {
                        // Only the in-memory value is dropped here; the store keeps its copy for Ready.
                        if (seenInitialized) credentials.value = null   // real stop -> forget the account
                        seenInitialized = false
                    }
                    else -> seenInitialized = true
                }
            }
        }
        // UI state derived from registration, credential and fetch state.
        scope.launch {
            combine(linphone.registration, credentials, fetching) { reg, creds, busy ->
                derive(reg, creds, busy)
            }.collect { _state.value = it }
        }
    }

    private fun derive(reg: RegistrationState?, creds: DeviceSipAccount?, fetch: Boolean): SipUiState {
        if (creds == null) {
            // The fetch flag only matters while no credential is held.
            return if (fetch) SipUiState.Connecting else SipUiState.Offline
        }
        return when (reg) {
            RegistrationState.Ok -> SipUiState.Online(creds.extension)
            RegistrationState.Failed -> SipUiState.Failed(creds.extension, "Registration failed. Try again later.")
            else -> SipUiState.Registering(creds.extension)
        }
    }

    /** Provision for the current login: use the cached credential if present, otherwise fetch and
     *  persist it; then configure the account once the engine is ready. */
    private fun ensureConfigured() {
        ensureJob?.cancel()
        ensureJob = scope.launch {
            // The short-circuit holds only while the credential is in memory; after a teardown or
            // a logout the next authenticated emission fetches again.
            val cached = credentials.value
            if (cached != null) {
                // Already provisioned: do not re-fetch, just (re)configure to (re)register.
                configureIfReady()
                return@launch
            }
            fetching.value = true
            try {
                // Only a non-null result is saved; a null one persists nothing and leaves the
                // state Offline.
                credentials.value = fetchDeviceSip().also { if (it != null) store.save(it) }
            } catch (e: Exception) {
                // A failed fetch leaves no credential, so the state stays Offline.
                credentials.value = null
            } finally {
                // Runs on cancellation too, so a cancelled fetch cannot leave the state stuck on
                // Connecting.
                fetching.value = false
            }
            configureIfReady()
        }
    }

    /** Fetches the device's SIP account. Prefers the resolved row id; else derives it from
     *  listDevices(); else null -> Offline. */
    private suspend fun fetchDeviceSip(): DeviceSipAccount? {
        val deviceId = resolveDeviceRowId?.let {
            try {
                it()
            } catch (e: Exception) {
                null
            }
        }
            ?: run {
                api.listDevices()
                    .firstOrNull { it.isActive && it.deviceIdentifier == deviceIdentifierProvider() }
                    ?.id   // none -> null -> Offline
            } ?: return null
        // 5xx responses are retried after each delay in FETCH_RETRY_BACKOFF_MS; any other ApiException,
        // or running out of delays, yields null.
        var attempt = 0
        while (true) {
            try {
                return api.getDeviceSip(deviceId)
            } catch (e: ApiException) {
                val status = e.status
                // Every status from 500 to 599 counts as transient.
                val transient = status == 503 || status in 500..599
                if (!transient) return null
                // With the default delays this gives at most four calls, waiting 2 s, 5 s and 10 s
                // (17 s in total) before giving up.
                if (attempt >= FETCH_RETRY_BACKOFF_MS.size) return null
                // Cancelling ensureJob interrupts this wait, so a logout stops the retries.
                delay(FETCH_RETRY_BACKOFF_MS[attempt])
                attempt++
            }
        }
    }

    private fun configureIfReady() {
        val creds = credentials.value ?: return
        if (linphone.coreReady) {
            accountManager.configure(toSipCredentials(creds))
        } else {
            // Engine isn't ready yet: wait for a ready global state, then configure whatever
            // credential is current at that point.
            scope.launch {
                // This coroutine is not kept in ensureJob, so logout does not cancel it;
                // re-reading credentials below is what stops a cleared account from being
                // configured.
                try {
                    linphone.globalState
                        .first { LinphoneManager.isCoreReadyState(it) }
                    credentials.value?.let { accountManager.configure(toSipCredentials(it)) }
                } catch (e: Exception) {
                    // Ignored: the account simply stays unconfigured.
                }
            }
        }
    }

    /** Logout teardown: cancel any pending ensure, drop fetch state and credential, clear the store
     *  and the Linphone account. Called on every non-authenticated auth state. */
    private fun unregisterInternal() {
        // Cancelling first means a running fetch cannot write a credential after the wipe below.
        ensureJob?.cancel()
        ensureJob = null
        fetching.value = false
        credentials.value = null
        store.clear()
        accountManager.clear()
    }

    private fun toSipCredentials(account: DeviceSipAccount) = SipCredentials(
        username = account.username,
        password = account.sipPassword,
        domain = account.sipHost,
        transport = account.sipTransport,
    )

    /**
     * Null after logout, a failed fetch or an engine teardown (until the engine is ready again),
     * since it reads the in-memory credential.
     */
    val extension: String? get() = credentials.value?.extension

    companion object {
        /**
         * Delays before each retry of [fetchDeviceSip]'s getDeviceSip call after a 5xx response;
         * at most one retry per entry.
         */
        internal var FETCH_RETRY_BACKOFF_MS = longArrayOf(2_000L, 5_000L, 10_000L)
    }
}
