// Stand-in for the Linphone SDK: a call between two cores of the in-process exchange.
package org.linphone.core

enum class Reason { Declined }

class Call internal constructor(private val core: Core, val dir: Dir, val remoteAddress: Address) {
    enum class State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        IncomingEarlyMedia, Connected, StreamsRunning, Updating, EarlyUpdating, End, Error, Released,
    }

    enum class Dir { Outgoing, Incoming }

    internal var peer: Call? = null
    private var state = State.Idle
    var microphoneMuted = false
    val remoteAddressAsString: String? get() = remoteAddress.asString()

    internal fun set(state: State, message: String) {
        this.state = state
        core.callChanged(this, state, message)
    }

    fun accept() {
        val other = peer ?: return
        if (state != State.IncomingReceived) return
        for (c in listOf(this, other)) {
            c.set(State.Connected, "Connected")
            c.set(State.StreamsRunning, "Streams running")
        }
        core.deliver()
    }

    /** The caller's side ends in Error, as on a SIP error answer. */
    fun decline(reason: Reason) {
        end(State.End, State.Error, "Call ${reason.name.lowercase()}")
        core.deliver()
    }

    /** Before an answer the caller cancels and the callee declines. */
    fun terminate() {
        when {
            state >= State.Connected -> end(State.End, State.End, "Call terminated")
            dir == Dir.Outgoing -> end(State.End, State.End, "Call cancelled")
            else -> decline(Reason.Declined)
        }
        core.deliver()
    }

    /** Ends this side with [mine] and the other with [theirs], both with [message], then releases both. */
    internal fun end(mine: State, theirs: State, message: String) {
        if (state >= State.End) return
        set(mine, message)
        set(State.Released, "Call released")
        peer?.run {
            set(theirs, message)
            set(State.Released, "Call released")
        }
    }
}
