package com.fentato.phone.data.crypto

import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyIdException
import org.whispersystems.libsignal.NoSessionException
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.groups.SenderKeyName
import org.whispersystems.libsignal.groups.state.SenderKeyRecord
import org.whispersystems.libsignal.state.IdentityKeyStore
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SessionRecord
import org.whispersystems.libsignal.state.SignedPreKeyRecord

/**
 * libsignal stores ([ChatProtocolStores]) backed by [ChatCryptoDao].
 *
 * All reads/writes run synchronously against the DAO. The local identity is delegated to
 * [LocalIdentityStore], which exposes a synchronous read path for the stores.
 */
class RoomChatProtocolStores(
    private val dao: ChatCryptoDao,
    override val identityStore: LocalIdentityStore
) : ChatProtocolStores {

    /** Protocol deviceId — a single device per user. */
    companion object {
        const val PROTOCOL_DEVICE_ID = 1
    }

    // ---- Identity ----
    override fun getIdentityKeyPair(): IdentityKeyPair =
        identityStore.identityPair() ?: throw NoSessionException("Local identity keys not initialized")

    // A registration id of 0 means the local identity has not been set up yet.
    override fun getLocalRegistrationId(): Int =
        identityStore.registrationId().takeIf { it != 0 } ?: throw NoSessionException("Local identity keys not initialized")

    // Trust on first use: a peer's identity is saved in the session built with it, and a different
    // key for that address is refused (getIdentity is null while no session exists).
    override fun saveIdentity(address: SignalProtocolAddress, key: IdentityKey): Boolean =
        getIdentity(address).let { it != null && it != key }
    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean =
        getIdentity(address).let { it == null || it == identityKey }
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.loadSession(address.name)?.record?.let { SessionRecord(it).sessionState.remoteIdentityKey }

    // ---- One-time PreKeys ----
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        dao.loadPreKey(preKeyId)?.record?.let { PreKeyRecord(it) }
            ?: throw InvalidKeyIdException("No such prekey record: $preKeyId")

    override fun storePreKey(preKeyId: Int, preKeyRecord: PreKeyRecord) {
        dao.storePreKey(CryptoOneTimePreKeyEntity(preKeyId, preKeyRecord.serialize()))
    }

    override fun containsPreKey(preKeyId: Int): Boolean = dao.loadPreKey(preKeyId) != null

    override fun removePreKey(preKeyId: Int) {
        dao.deletePreKey(preKeyId)
    }

    override fun unusedPrekeyCount(): Int = dao.countPreKeys()

    override fun nextPrekeyId(): Int = (dao.maxPreKeyId() ?: 0) + 1

    // ---- Signed PreKeys ----
    override fun loadSignedPreKey(preKeyId: Int): SignedPreKeyRecord =
        dao.loadSignedPreKey(preKeyId)?.record?.let { SignedPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("No such signed prekey record: $preKeyId")

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        dao.allSignedPreKeys().map { SignedPreKeyRecord(it.record) }

    override fun storeSignedPreKey(preKeyId: Int, signedPreKeyRecord: SignedPreKeyRecord) {
        dao.storeSignedPreKey(CryptoSignedPreKeyEntity(preKeyId, signedPreKeyRecord.serialize()))
    }

    override fun containsSignedPreKey(preKeyId: Int): Boolean = dao.loadSignedPreKey(preKeyId) != null
    override fun removeSignedPreKey(preKeyId: Int) { /* signed prekeys are never removed here */ }

    // ---- Sessions (one session per user; deviceId is fixed at PROTOCOL_DEVICE_ID) ----
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        dao.loadSession(address.name)?.record?.let { SessionRecord(it) } ?: SessionRecord()

    override fun getSubDeviceSessions(name: String): List<Int> =
        if (dao.countSessionsFor(name) > 0) listOf(PROTOCOL_DEVICE_ID) else emptyList()

    override fun storeSession(address: SignalProtocolAddress, sessionRecord: SessionRecord) {
        dao.storeSession(CryptoSessionEntity(address.name, sessionRecord.serialize()))
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        dao.countSessionsFor(address.name) > 0

    override fun deleteSession(address: SignalProtocolAddress) {
        dao.deleteSession(address.name)
    }

    override fun deleteAllSessions(name: String) {
        dao.deleteSession(name)
    }

    // ---- Sender Keys ----
    override fun storeSenderKey(senderKeyName: SenderKeyName, record: SenderKeyRecord) {
        dao.storeSenderKey(CryptoSenderKeyEntity(groupKey(senderKeyName), record.serialize()))
    }

    override fun loadSenderKey(senderKeyName: SenderKeyName): SenderKeyRecord =
        dao.loadSenderKey(groupKey(senderKeyName))?.record?.let { SenderKeyRecord(it) } ?: SenderKeyRecord()

    private fun groupKey(name: SenderKeyName) = "${name.groupId}:${name.sender.name}/"
}
