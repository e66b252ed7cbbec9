package com.fentato.phone.data.crypto

import org.whispersystems.libsignal.IdentityKeyPair
import java.io.Closeable

/**
 * This device's own long-term Signal identity key pair + registration id.
 */
interface LocalIdentityStore : Closeable {
    /**
     * Null when no identity pair has been saved.
     */
    fun identityPair(): IdentityKeyPair?
    fun registrationId(): Int
    fun save(pair: IdentityKeyPair, registrationId: Int)
    fun clear()
    /**
     * The default does nothing, so stores without resources need not override it.
     */
    override fun close() {}
}
