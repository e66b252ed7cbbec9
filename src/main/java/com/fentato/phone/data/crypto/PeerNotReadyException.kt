package com.fentato.phone.data.crypto

/** Thrown when the peer has no registered active device yet. */
class PeerNotReadyException : Exception("Peer has no registered active device yet")
