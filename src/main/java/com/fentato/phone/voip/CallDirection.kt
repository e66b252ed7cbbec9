package com.fentato.phone.voip

/** Which side initiated the call; drives incoming vs outgoing missed/end copy. */
enum class CallDirection {
    Outgoing,
    /**
     * Never-established Incoming calls always read "Missed call", whatever the duration.
     */
    Incoming,
}
