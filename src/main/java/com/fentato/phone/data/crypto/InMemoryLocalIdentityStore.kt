/*
 * Holds one identity key pair and registration id in plain fields, so save, setForTest and clear
 * take effect at once and nothing outlives the instance.
 */
package com.fentato.phone.data.crypto

import org.whispersystems.libsignal.IdentityKeyPair

/** In-memory store for tests. */
class InMemoryLocalIdentityStore : LocalIdentityStore {
    private var pair: IdentityKeyPair? = null
    /**
     * Zero means no registration id has been saved, which is also the value clear resets it to.
     */
    private var regId: Int = 0
    fun setForTest(pair: IdentityKeyPair, registrationId: Int) = save(pair, registrationId)
    override fun identityPair(): IdentityKeyPair? = pair
    override fun registrationId(): Int = regId
    override fun save(pair: IdentityKeyPair, registrationId: Int) {
        this.pair = pair; this.regId = registrationId
    }
    override fun clear() { pair = null; regId = 0 }
}
