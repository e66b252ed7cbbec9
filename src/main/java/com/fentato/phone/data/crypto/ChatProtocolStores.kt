package com.fentato.phone.data.crypto

import org.whispersystems.libsignal.groups.state.SenderKeyStore
import org.whispersystems.libsignal.state.SignalProtocolStore

/**
 * Сводный store libsignal'я (1:1 SignalProtocolStore + групповой SenderKeyStore).
 * Локальный identity — через [identityStore].
 */
interface ChatProtocolStores : SignalProtocolStore, SenderKeyStore {
    val identityStore: LocalIdentityStore
    /**
     * The returned id becomes preKeyId, the primary key of the prekey tables, so a repeated id
     * would collide with a stored row.
     */
    fun nextPrekeyId(): Int
    fun unusedPrekeyCount(): Int
}
