// Stand-in for the Linphone SDK: a core is one phone; the cores of a process form one exchange.
package org.linphone.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.linphone.core.tools.service.CoreService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class GlobalState { Off, Ready, On }

enum class RegistrationState { Progress, Ok, Cleared, Failed }

open class CoreListenerStub {
    open fun onGlobalStateChanged(core: Core, state: GlobalState, message: String) {}
    open fun onRegistrationStateChanged(core: Core, proxyConfig: ProxyConfig, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

/** The exchange: registered accounts of every core in the process, by username (the extension). */
private val registry = ConcurrentHashMap<String, Account>()

/**
 * Listeners hear of every change in the order the changes happened: of the core's own call actions
 * (placing, accepting, declining, terminating a call) at once, as the SDK tells them, of the rest
 * (answers from the other side, registration) later on the main looper.
 */
class Core internal constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val calls = mutableSetOf<Call>()
    private val pending = ArrayDeque<(CoreListenerStub) -> Unit>()

    // Cores of an earlier Application (an earlier Robolectric test in this JVM) leave the exchange.
    init {
        registry.values.removeAll { it.core.context.applicationContext !== context.applicationContext }
    }

    var globalState = GlobalState.Ready
        private set
    var defaultAccount: Account? = null
    val accountList get() = accounts.toList()
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))
    var defaultOutputAudioDevice: AudioDevice? = audioDevices[0]

    fun addListener(listener: CoreListenerStub) = listeners.add(listener)
    fun removeListener(listener: CoreListenerStub) = listeners.remove(listener)

    private fun post(event: (CoreListenerStub) -> Unit) {
        pending += event
        handler.post(::deliver)
    }

    /** Tells the listeners every change still queued, oldest first. */
    internal fun deliver() {
        while (pending.isNotEmpty()) listeners.forEach(pending.removeFirst())
    }

    fun start() = setGlobalState(GlobalState.On, "Started")

    /** Also takes this core's accounts off the exchange. */
    fun stop() {
        registry.values.removeAll { it.core === this }
        setGlobalState(GlobalState.Off, "Stopped")
    }

    private fun setGlobalState(state: GlobalState, message: String) {
        globalState = state
        post { it.onGlobalStateChanged(this, state, message) }
    }

    fun interpretUrl(url: String): Address? = url.removePrefix("sip:").split('@').let { Address(it[0], it.getOrNull(1)) }

    fun addAuthInfo(info: AuthInfo) = authInfos.add(info)
    fun clearAllAuthInfo() = authInfos.clear()
    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(this, params)
    fun addAccount(account: Account): Int {
        accounts += account
        return 0
    }
    fun clearAccounts() = accountList.forEach(::removeAccount)

    fun removeAccount(account: Account) {
        accounts.remove(account)
        if (registry.remove(account.username, account)) registration(RegistrationState.Cleared, "Registration cleared")
    }

    /** An account with registration enabled registers when auth info with a password exists for its username. */
    fun ensureRegistered() = accounts.filter { it.params.register && registry[it.username] !== it }.forEach { account ->
        registration(RegistrationState.Progress, "Registration in progress")
        val ok = authInfos.any { it.username == account.username && !it.password.isNullOrEmpty() }
        if (ok) registry[account.username] = account
        registration(if (ok) RegistrationState.Ok else RegistrationState.Failed, if (ok) "Registration successful" else "Unauthorized")
    }

    private fun registration(state: RegistrationState, message: String) =
        post { it.onRegistrationStateChanged(this, ProxyConfig(), state, message) }

    /** The most calls at once: with this many, inviteAddress starts none and gives null, as the SDK does. */
    var maxCalls = 10

    /** Rings the core whose registered account is the address's username; nobody registered ends it as Not Found. */
    fun inviteAddress(address: Address): Call? {
        if (calls.size >= maxCalls) return null
        val call = Call(this, Call.Dir.Outgoing, address)
        call.set(Call.State.OutgoingInit, "Starting outgoing call")
        call.set(Call.State.OutgoingProgress, "Outgoing call in progress")
        deliver()
        val callee = registry[address.username]?.core ?: return call.apply { end(Call.State.Error, Call.State.Error, "Not Found") }
        val incoming = Call(callee, Call.Dir.Incoming, defaultAccount?.params?.identityAddress ?: Address("", null))
        call.peer = incoming
        incoming.peer = call
        incoming.set(Call.State.IncomingReceived, "Incoming call")
        call.set(Call.State.OutgoingRinging, "Remote ringing")
        return call
    }

    internal fun callChanged(call: Call, state: Call.State, message: String) {
        if (state == Call.State.Released) {
            if (calls.remove(call) && calls.isEmpty()) coreService(false)
        } else if (calls.add(call) && calls.size == 1) {
            coreService(true)
        }
        post { it.onCallStateChanged(this, call, state, message) }
    }

    /** Starts the [CoreService] subclass the app's manifest declares with the first call, stops it after the last. */
    private fun coreService(start: Boolean) {
        val name = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services
            ?.firstOrNull { CoreService::class.java.isAssignableFrom(Class.forName(it.name)) }?.name ?: return
        val intent = Intent().setClassName(context, name)
        if (start) context.startForegroundService(intent) else context.stopService(intent)
    }
}
