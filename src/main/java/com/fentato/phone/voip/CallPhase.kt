package com.fentato.phone.voip

/** High-level call lifecycle the in-call screen renders a distinct presentation for. */
enum class CallPhase {
    Idle,
    Incoming,
    Outgoing,
    Ringing,
    Established,
    Ended,
}
