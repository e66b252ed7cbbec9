package com.fentato.phone.data.crypto

import java.util.Base64
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.NoSessionException
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.ecc.ECPublicKey
import org.whispersystems.libsignal.groups.GroupCipher
import org.whispersystems.libsignal.groups.GroupSessionBuilder
import org.whispersystems.libsignal.groups.SenderKeyName
import org.whispersystems.libsignal.groups.state.SenderKeyRecord
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SenderKeyDistributionMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.util.KeyHelper

/**
 * Owns the Signal Protocol lifecycle: key generation, prekey publication,
 * 1:1 sessions and group sender keys.
 *
 * Flow:
 *   1. Generate identity keys + signed prekey + prekey pool on device.
 *   2. Store private material in local storage (ChatProtocolStores).
 *   3. Register device public keys + prekey pool with the backend.
 *   4. Create sessions (or build from a server prekey bundle on demand).
 *   5. Encrypt outbound plaintext and hand back base64 ciphertext.
 *   6. Decrypt inbound ciphertext.
 *   7. Top up prekeys when the pool runs low.
 */
class CryptoManager(
    private val stores: ChatProtocolStores,
    private val transport: CryptoTransport,
    /** Returns the persisted backend device id. */
    private val deviceId: () -> String,
) {
    companion object {
        // Fixed libsignal device id; the backend device id serves as the
        // address name.
        const val PROTOCOL_DEVICE_ID = 1
        const val PREKEY_POOL_SIZE = 20
        const val PREKEY_TOPUP_THRESHOLD = 5
        const val SIGNED_PREKEY_ID = 1
        const val NO_PREKEY_ID = -1
    }

    private fun requireLocalIdentity() {
        if (stores.identityStore.identityPair() == null) {
            throw NoSessionException("Local identity keys not initialized")
        }
    }

    private fun ownAddress() = SignalProtocolAddress(deviceId(), PROTOCOL_DEVICE_ID)

    // A peer session is keyed on the peer's backend device id plus the fixed
    // protocol device id.
    private fun peerAddress(backendDeviceId: String) =
        SignalProtocolAddress(backendDeviceId, PROTOCOL_DEVICE_ID)

    // chat.md # 12: a group sender key is keyed on the conversation AND this
    // device's address.
    private fun ownGroupName(conversationId: String) =
        SenderKeyName(conversationId, ownAddress())

    private fun peerGroupName(conversationId: String, senderDeviceId: String) =
        SenderKeyName(conversationId, peerAddress(senderDeviceId))

    // ---- key bootstrap + prekey publication (chat.md # 12) ----

    /**
     * Generate identity keys, one signed prekey, and the prekey pool; publish
     * the public halves to the backend. Idempotent: a no-op if keys already
     * exist. Returns true if keys were freshly generated and published.
     */
    suspend fun initializeKeys(): Boolean {
        if (stores.identityStore.identityPair() != null) return false

        val kp = Curve.generateKeyPair()
        val identity = IdentityKeyPair(IdentityKey(kp.publicKey), kp.privateKey)
        val registrationId = KeyHelper.generateRegistrationId(false)
        val signedPrekey = KeyHelper.generateSignedPreKey(identity, SIGNED_PREKEY_ID)
        val prekeys = KeyHelper.generatePreKeys(stores.nextPrekeyId(), PREKEY_POOL_SIZE)

        // Publish before persisting private material; if publication fails the
        // generated keys are discarded.
        val deviceId = deviceId()
        transport.registerDeviceCrypto(
            deviceId,
            DeviceCryptoRegisterRequest(
                identityPublicKey = identity.publicKey.serialize().b64(),
                signedPrekey = signedPrekey.keyPair.publicKey.serialize().b64(),
                keySignature = signedPrekey.signature.b64(),
                registrationId = registrationId,
            ),
        )
        transport.uploadPrekeyPool(
            deviceId,
            PrekeyPoolUploadRequest(
                prekeys = prekeys.map { PrekeyItem(it.id, it.keyPair.publicKey.serialize().b64()) },
            ),
        )

        // Persist only after the backend accepted the public material.
        stores.identityStore.save(identity, registrationId)
        stores.storeSignedPreKey(SIGNED_PREKEY_ID, signedPrekey)
        prekeys.forEach { stores.storePreKey(it.id, it) }
        return true
    }

    /** chat.md # 12: top up the one-time prekey pool when it runs low. */
    suspend fun topUpPrekeysIfNeeded() {
        // No keys yet -> nothing to top up. Initialization happens elsewhere.
        if (stores.identityStore.identityPair() == null) return

        val remaining = stores.unusedPrekeyCount()
        if (remaining >= PREKEY_TOPUP_THRESHOLD) return

        val prekeys = KeyHelper.generatePreKeys(stores.nextPrekeyId(), PREKEY_POOL_SIZE)
        transport.uploadPrekeyPool(
            deviceId(),
            PrekeyPoolUploadRequest(
                prekeys = prekeys.map { PrekeyItem(it.id, it.keyPair.publicKey.serialize().b64()) },
            ),
        )
        // Stored only once uploaded, so a failed upload leaves the pool low and the next call retries.
        prekeys.forEach { stores.storePreKey(it.id, it) }
    }

    // ---- encryption / decryption ----

    /**
     * Per-device direct-send result. [peerDeviceId] is a backend device id of
     * the target user and [version] is the chat.md # 12 frame version,
     * [FrameVersion.DIRECT] by default.
     */
    data class DirectOutbound(
        val peerDeviceId: String,
        val ciphertext: String,
        val version: Int = FrameVersion.DIRECT,
    )

    /**
     * Encrypt outbound text for a peer user (chat.md # 12). The message goes to
     * the peer's first device with a published signed prekey; without a live
     * session one is built from that device's prekey bundle.
     * @throws PeerNotReadyException when no device of the peer is ready.
     * @throws NoSessionException when local identity keys are missing.
     */
    suspend fun encryptDirect(
        peerUserId: String,
        text: String,
    ): DirectOutbound = encryptDirectTo(peerUserId, text.toByteArray())

    /**
     * Encrypt raw bytes for one peer user. Shared by [encryptDirect] (a text
     * frame) and [distributeGroupKey] (a group sender-key frame): both are
     * per-device sends through the same 1:1 session.
     */
    suspend fun encryptDirectTo(peerUserId: String, plaintext: ByteArray): DirectOutbound {
        requireLocalIdentity()
        val userCrypto = transport.userDeviceCrypto(peerUserId)
        val device = userCrypto.items.firstOrNull {
            it.signedPrekey != null && it.keySignature != null && it.registrationId != null
        } ?: throw PeerNotReadyException()

        val address = peerAddress(device.deviceId)
        val hasSession = stores.containsSession(address)

        // No existing session -> build the bundle with a one-time prekey if the
        // backend can hand one out; otherwise go on without it.
        var oneTimePrekey: PrekeyRead? = null
        if (!hasSession) {
            oneTimePrekey = try {
                transport.randomPrekey(device.deviceId)
            } catch (e: Exception) {
                null
            }
        }

        // The device was picked with signedPrekey/keySignature/registrationId
        // all set, so `!!` cannot NPE here.
        val preKeyBundle = PreKeyBundle(
            device.registrationId!!,
            PROTOCOL_DEVICE_ID,
            oneTimePrekey?.prekeyId ?: NO_PREKEY_ID,
            oneTimePrekey?.let { decodePoint(it.publicKey) },
            SIGNED_PREKEY_ID,
            decodePoint(device.signedPrekey!!),
            device.keySignature!!.fromB64(),
            IdentityKey(device.identityPublicKey.fromB64(), 0),
        )

        if (!hasSession) SessionBuilder(stores, address).process(preKeyBundle)
        val ciphertext = SessionCipher(stores, address).encrypt(plaintext)
        return DirectOutbound(peerDeviceId = device.deviceId, ciphertext = ciphertext.serialize().b64())
    }

    /**
     * Decrypt inbound ciphertext from [senderDeviceId] back to text. Handles
     * both prekey (session-establishing) and whisper message envelopes.
     */
    fun decryptDirect(senderDeviceId: String, ciphertext: String): String =
        String(decryptDirectBytes(senderDeviceId, ciphertext))

    /**
     * Decrypt inbound ciphertext from [senderDeviceId] back to the raw frame
     * bytes. Used for group frames (chat.md # 12) where the decrypted payload is
     * a sender-key distribution frame rather than utf-8 text.
     */
    fun decryptDirectBytes(senderDeviceId: String, ciphertext: String): ByteArray {
        val cipherBytes = ciphertext.fromB64()
        val cipher = SessionCipher(stores, peerAddress(senderDeviceId))
        return if (isPreKeyBytes(cipherBytes)) {
            val preKey = PreKeySignalMessage(cipherBytes)
            val plaintext = cipher.decrypt(preKey)
            // Retire the consumed one-time prekey so it is never reused.
            preKey.preKeyId.orNull()?.let { runCatching { stores.removePreKey(it) } }
            plaintext
        } else {
            cipher.decrypt(SignalMessage(cipherBytes))
        }
    }

    // ---- group sender keys (chat.md # 12: group/channel crypto) ----

    /**
     * The conversation frame kind (chat.md # 12): 1:1 frames, conversation
     * sender-key messages, and sender-key distribution frames.
     */
    object FrameVersion {
        const val DIRECT = 1
        const val GROUP = 2
        const val GROUP_KEY = 3
    }

    /**
     * Encrypt outbound group/channel text under this device's sender key for
     * [conversationId] (chat.md # 12). One ciphertext is shared by the whole
     * group. The conversation's sender keys must exist locally (via
     * [newGroupKeyDistribution] / [decodeGroupFrame]) before members begin
     * exchanging messages.
     */
    fun encryptGroup(conversationId: String, text: String): String {
        val name = ownGroupName(conversationId)
        val cipher = GroupCipher(stores, name)
        return cipher.encrypt(text.toByteArray()).b64()
    }

    /**
     * Generate this device's fresh sender key for [conversationId] (chat.md #
     * 12) and return its distribution message, base64 encoded. The caller sends
     * the result to every member as a group-key frame. Returns base64 so the
     * wire layer never touches libsignal types.
     */
    fun newGroupKeyDistribution(conversationId: String): String {
        val name = ownGroupName(conversationId)
        // Reset, then generate a brand-new sender key for this group: an empty
        // record makes the builder mint a new key id rather than resuming the
        // previous one.
        stores.storeSenderKey(name, SenderKeyRecord())
        val builder = GroupSessionBuilder(stores)
        val distribution = builder.create(name)
        return distribution.serialize().b64()
    }

    /** Whether a sender key already exists for [conversationId] on this device. */
    fun hasLocalGroupKey(conversationId: String): Boolean =
        try {
            stores.loadSenderKey(ownGroupName(conversationId)).senderKeyState
            true
        } catch (e: Exception) {
            false
        }

    /**
     * This device's current sender-key distribution message for [conversationId],
     * base64 encoded, WITHOUT rotating the key (chat.md # 12). Returns null when
     * no sender key exists yet.
     */
    fun existingGroupKeyDistribution(conversationId: String): String? {
        val name = ownGroupName(conversationId)
        val state = try {
            stores.loadSenderKey(name).senderKeyState
        } catch (e: Exception) {
            return null
        }
        val chainKey = state.senderChainKey
        return SenderKeyDistributionMessage(
            state.keyId,
            chainKey.iteration,
            chainKey.seed,
            state.signingKeyPublic,
        ).serialize().b64()
    }

    /**
     * Send this device's sender key for [conversationId] to [memberUserIds]
     * (chat.md # 12). The key is delivered as a group-key frame (version 3)
     * carrying the conversation id + distribution message, encrypted
     * independently for each member through its 1:1 session. Returns one
     * outbound per member.
     */
    suspend fun distributeGroupKey(
        conversationId: String,
        distributionBase64: String,
        memberUserIds: List<String>,
    ): List<GroupKeyOutbound> {
        val frame = groupKeyFrame(conversationId, distributionBase64.fromB64())
        val senderDeviceId = deviceId()
        return memberUserIds.map { peerUserId ->
            val outbound = encryptDirectTo(peerUserId, frame)
            GroupKeyOutbound(
                memberUserId = peerUserId,
                peerDeviceId = outbound.peerDeviceId,
                senderDeviceId = senderDeviceId,
                ciphertext = outbound.ciphertext,
            )
        }
    }

    /**
     * Per-device group-key send result: the recipient user + device, the
     * sender-device id, the group-key frame ciphertext, and its version.
     */
    data class GroupKeyOutbound(
        val memberUserId: String,
        val peerDeviceId: String,
        val senderDeviceId: String,
        val ciphertext: String,
        val version: Int = FrameVersion.GROUP_KEY,
    )

    /**
     * The result of decoding one inbound group/group-key frame (chat.md # 12).
     * For TEXT, [text] is the decrypted group message. For GROUP_KEY_APPLIED,
     * the sender key was installed into the store and [text] is null.
     */
    data class DecodedFrame(val kind: FrameKind, val text: String?)

    enum class FrameKind { TEXT, GROUP_KEY_APPLIED }

    /**
     * Decode one inbound conversation frame (chat.md # 12): dispatch on the
     * frame [version]. GROUP decrypts with the sender's sender key and returns
     * the text; GROUP_KEY decrypts the per-member session message, fails if its
     * embedded conversation id does not match [conversationId], and otherwise
     * installs the distribution into the sender store under that id.
     */
    fun decodeGroupFrame(
        conversationId: String,
        senderDeviceId: String,
        version: Int,
        ciphertext: String,
    ): DecodedFrame = when (version) {
        FrameVersion.GROUP -> {
            val cipher = GroupCipher(stores, peerGroupName(conversationId, senderDeviceId))
            DecodedFrame(
                FrameKind.TEXT,
                String(cipher.decrypt(ciphertext.fromB64())),
            )
        }
        FrameVersion.GROUP_KEY -> {
            val (scopedId, distributionBytes) = parseGroupKeyFrame(decryptDirectBytes(senderDeviceId, ciphertext))
            // chat.md # 12 invariant: the frame's embedded conversation id must
            // match the conversation it was delivered to.
            if (scopedId != conversationId) {
                throw CryptoManagerException(
                    "Group key frame for $scopedId delivered to $conversationId (chat.md # 12)",
                )
            }
            GroupSessionBuilder(stores)
                .process(peerGroupName(scopedId, senderDeviceId), SenderKeyDistributionMessage(distributionBytes))
            DecodedFrame(FrameKind.GROUP_KEY_APPLIED, null)
        }
        else -> throw CryptoManagerException("Not a group frame version: $version (chat.md # 12)")
    }

    // ---- helpers ----

    /** Whether [bytes] parses as a prekey signal message. */
    private fun isPreKeyBytes(bytes: ByteArray): Boolean =
        try {
            PreKeySignalMessage(bytes)
            true
        } catch (e: Exception) {
            false
        }

    private fun decodePoint(b64: String): ECPublicKey = Curve.decodePoint(b64.fromB64(), 0)

    /**
     * Frame a sender-key distribution with the conversation id it belongs to
     * (chat.md # 12): `[4-byte big-endian utf8 id length][id utf8][distribution]`.
     */
    private fun groupKeyFrame(conversationId: String, distribution: ByteArray): ByteArray {
        val idBytes = conversationId.toByteArray()
        val header = ByteArray(4) { i -> (idBytes.size ushr (24 - 8 * i)).toByte() }
        return header + idBytes + distribution
    }

    /**
     * Parse a group-key frame into the embedded conversation id and the
     * distribution message. Raw bytes (not a String) keep the binary
     * distribution intact.
     */
    private fun parseGroupKeyFrame(frame: ByteArray): Pair<String, ByteArray> {
        if (frame.size < 4) {
            throw CryptoManagerException("Group key frame too short (chat.md # 12)")
        }
        val length = ((((frame[0].toInt() and 0xFF) shl 24 or (frame[1].toInt() and 0xFF)) shl 16 or
            (frame[2].toInt() and 0xFF)) shl 8) or (frame[3].toInt() and 0xFF)
        if (frame.size < 4 + length) {
            throw CryptoManagerException("Group key frame length mismatch (chat.md # 12)")
        }
        val conversationId = String(frame, 4, length)
        val distribution = frame.copyOfRange(4 + length, frame.size)
        return conversationId to distribution
    }

    private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

    private fun String.fromB64(): ByteArray = Base64.getDecoder().decode(this)
}
