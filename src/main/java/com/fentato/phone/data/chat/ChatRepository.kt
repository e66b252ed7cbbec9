package com.fentato.phone.data.chat

import com.fentato.phone.data.api.ChatTransport
import com.fentato.phone.data.crypto.CryptoManager
import com.fentato.phone.data.crypto.CryptoManager.FrameVersion
import com.fentato.phone.data.crypto.PeerNotReadyException
import com.fentato.phone.data.models.chat.ConversationResponse
import com.fentato.phone.data.models.chat.ConversationType
import com.fentato.phone.data.models.chat.MarkReadResponse
import com.fentato.phone.data.models.chat.MemberRead
import com.fentato.phone.data.models.chat.MessageCreate
import com.fentato.phone.data.models.chat.MessageRead
import com.fentato.phone.data.models.chat.UserPublicInfo
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The chat orchestrator: chat transport + [CryptoManager] + [ChatDao].
 *
 * Reads are cache-first and lazily decrypted; writes are encrypt-then-send
 * with a `clientMessageId` and a client-persisted plaintext echo.
 *
 * Crypto work runs on [Dispatchers.IO].
 */
class ChatRepository(
    private val chat: ChatTransport,
    private val crypto: CryptoManager,
    private val dao: ChatDao,
    private val ownUserId: () -> String,
    /** This device's id, used for `senderDeviceId`. */
    private val ownDeviceId: suspend () -> String,
) {

    /** Serializes sends; see [sendText]. */
    private val sendLock = Mutex()

    // ------------------------------------------------------------------ init

    /** Ensure keys exist and prekeys are topped up. */
    suspend fun ensureInitialized(): Unit = withCrypto {
        crypto.initializeKeys()
        crypto.topUpPrekeysIfNeeded()
    }

    // --------------------------------------------------------- conversations

    suspend fun searchUsers(query: String): List<UserPublicInfo> = chat.searchUsers(query)

    suspend fun getConversation(conversationId: String): ConversationResponse =
        chat.getConversation(conversationId)

    suspend fun startDirectChat(userId: String): ConversationResponse =
        chat.startDirectChat(userId).also { cacheConversation(it) }

    /**
     * Create a group: create the server conversation, then generate a group
     * key and distribute it to the other members over pairwise channels.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): ConversationResponse =
        withCrypto {
            // As in sendText: a device that never sent has no keys yet to wrap the group key with.
            ensureInitialized()
            val conv = chat.createGroup(name, memberIds)
            cacheConversation(conv)
            val distribution = crypto.newGroupKeyDistribution(conv.id)
            // Key frames go only to other members, each once, even if the caller's id or
            // duplicates appear in memberIds.
            shareGroupKey(conv.id, distribution, memberIds.filter { it != ownUserId() }.distinct())
            conv
        }

    suspend fun listConversations(): List<ConversationResponse> {
        val page = chat.listConversations()
        // Only the items of the returned page are cached and returned.
        page.items.forEach { cacheConversation(it) }
        return page.items
    }

    // ---------------------------------------------------------------- history

    /**
     * Load a page of history, decrypting lazily. Plaintext comes from the
     * cache or from decryption; rows without displayable text are skipped.
     */
    suspend fun loadMessages(
        conversationId: String,
        limit: Int = 50,
        before: String? = null,
    ): List<DecodedMessage> = withCrypto {
        val page = chat.getMessages(conversationId, limit, before)
        page.items.mapNotNull { m ->
            val mine = m.senderDeviceId == ownDeviceId()
            // The cache is authoritative; an empty cached entry marks a row
            // that has no text to show.
            var text = dao.plaintextFor(m.id)
            if (text == null) {
                // Our own key frames are never decrypted here. Caching "" marks the row as handled
                // so later loads skip it without decoding.
                if (mine && m.encryptionVersion == FrameVersion.GROUP_KEY) {
                    // Our own uncached key frame: cache an empty marker.
                    dao.upsertMessage(m.toEntity(KEY_FRAME_MARKER))
                } else {
                    val r = decryptOnce(m, mine)
                    text = r.text
                    // A failed or unsupported decode returns before anything is cached, so the
                    // same row is decoded again on the next load.
                    if (text == null && !r.keyApplied) {
                        return@mapNotNull null // could not be decoded
                    }
                    // A processed key frame has no text and is cached as "", so its key is not
                    // applied a second time on a later load.
                    dao.upsertMessage(m.toEntity(text ?: KEY_FRAME_MARKER))
                }
            } else if (text == KEY_FRAME_MARKER) {
                // An empty cached entry is a key frame or a row with no text. Null sends it to the
                // skip check below.
                text = null
            }
            // Key frames and empty cache markers render no row.
            if (text == null) return@mapNotNull null
            DecodedMessage(
                id = m.id,
                conversationId = m.conversationId,
                senderUserId = m.senderUserId,
                senderDeviceId = m.senderDeviceId,
                clientMessageId = m.clientMessageId,
                text = text,
                version = m.encryptionVersion,
                createdAt = m.createdAt,
                isMine = mine,
            )
        }
    }

    /**
     * Decrypt one message version-appropriately. Returns `keyApplied` so the
     * caller knows a key frame was processed and safe to cache as a blank row.
     */
    private suspend fun decryptOnce(m: MessageRead, mine: Boolean): DecodeResult {
        // Only other devices' messages are decrypted; our own come from the cache.
        if (!mine) {
            try {
                when (m.encryptionVersion) {
                    FrameVersion.DIRECT -> return DecodeResult(crypto.decryptDirect(m.senderDeviceId, m.ciphertext), false)
                    FrameVersion.GROUP -> return DecodeResult(
                        crypto.decodeGroupFrame(m.conversationId, m.senderDeviceId, FrameVersion.GROUP, m.ciphertext).text,
                        false,
                    )
                    // Version 3 carries a group key, not text. It is decoded only so the key is
                    // applied, and reports keyApplied with no text.
                    FrameVersion.GROUP_KEY -> {
                        crypto.decodeGroupFrame(m.conversationId, m.senderDeviceId, FrameVersion.GROUP_KEY, m.ciphertext)
                        return DecodeResult(null, true)
                    }
                    else -> return DecodeResult(null, false)
                }
            } catch (e: Exception) {
                // Any decode failure is treated like an unknown version: no text and no key
                // applied, so the caller skips the row without caching it.
                return DecodeResult(null, false)
            }
        }
        // Our own message: surface the recorded sender-side text, if any. A key
        // frame (version 3) counts as applied even without text.
        val own = dao.plaintextFor(m.id)
        // Own rows are never decrypted. Only text recorded at send time can appear here, and an
        // own key frame counts as applied without text.
        return DecodeResult(own, own != null || m.encryptionVersion == FrameVersion.GROUP_KEY)
    }

    private data class DecodeResult(val text: String?, val keyApplied: Boolean)

    // ------------------------------------------------------------------ send

    /**
     * Encrypt, send with `clientMessageId`, then cache the plaintext.
     *
     * **Serialized by [sendLock]** so messages are encrypted in the same
     * order in which they are sent.
     *
     * Returns the saved row's decoded form for immediate UI insertion.
     */
    suspend fun sendText(
        conversationId: String,
        text: String,
        clientMessageId: String = newId(),
    ): DecodedMessage = withCrypto {
        /**
         * Initialization, any group key rollout, encryption and the send all run under the lock.
         * Two sends cannot interleave their encrypt and send steps.
         */
        sendLock.withLock {
            ensureInitialized()
            val conv = chat.getConversation(conversationId)
            // The versions match decryptOnce: 2 is group text, 1 is direct text, and 3 is reserved
            // for key frames.
            val (ciphertext, version) = if (conv.kind == ConversationType.GROUP) {
                // The first group send without a local key creates one. Its key frames go out
                // before the version 2 message that needs them.
                if (!crypto.hasLocalGroupKey(conversationId)) {
                    val distribution = crypto.newGroupKeyDistribution(conversationId)
                    shareGroupKey(conversationId, distribution, otherMembers(conversationId))
                }
                crypto.encryptGroup(conversationId, text) to FrameVersion.GROUP
            } else {
                // A direct chat with no peer fails here, before anything is encrypted or sent.
                val peerId = conv.peer?.id ?: throw PeerNotReadyException()
                crypto.encryptDirect(peerId, text).ciphertext to FrameVersion.DIRECT
            }
            val ownDevice = ownDeviceId()
            val create = MessageCreate(
                clientMessageId = clientMessageId,
                ciphertext = ciphertext,
                encryptionVersion = version,
                senderDeviceId = ownDevice,
            )
            // Nothing is cached unless the server accepts the message. A failed send leaves no
            // local row.
            val saved = chat.sendMessage(conversationId, create)
            val decoded = DecodedMessage(
                id = saved.id,
                conversationId = conversationId,
                senderUserId = saved.senderUserId,
                senderDeviceId = saved.senderDeviceId,
                clientMessageId = saved.clientMessageId,
                text = text,
                version = version,
                createdAt = saved.createdAt,
                isMine = true,
            )
            // Own messages are not decrypted on reload, so this cached plaintext is the only
            // source of their text in loadMessages.
            dao.upsertMessage(saved.toEntity(text))
            cacheConversation(conv)
            decoded
        }
    }

    // -------------------------------------------------------------- membership

    suspend fun addMember(conversationId: String, userId: String): Unit = withCrypto {
        // The member is added on the server first. If no group key exists locally, no key frame is
        // sent.
        chat.addMember(conversationId, userId)
        // Hand the new member our *existing* key so they can read future frames.
        crypto.existingGroupKeyDistribution(conversationId)?.let { distribution ->
            shareGroupKey(conversationId, distribution, listOf(userId))
        }
    }

    /** Roll a fresh group key to the remaining members on removal. */
    suspend fun removeMember(conversationId: String, userId: String): Unit = withCrypto {
        chat.removeMember(conversationId, userId)
        val remaining = otherMembers(conversationId)
        // When no other active members remain, no new key is generated.
        if (remaining.isEmpty()) return@withCrypto
        val distribution = crypto.newGroupKeyDistribution(conversationId)
        shareGroupKey(conversationId, distribution, remaining)
    }

    suspend fun renameGroup(conversationId: String, name: String): ConversationResponse =
        chat.renameGroup(conversationId, name)

    suspend fun leaveConversation(conversationId: String) = chat.leaveConversation(conversationId)

    /** Remove a message from this device's store only (local "delete"). */
    suspend fun deleteMessageLocally(messageId: String) = dao.deleteMessage(messageId)

    suspend fun markRead(conversationId: String, messageId: String): MarkReadResponse =
        chat.markRead(conversationId, messageId)

    /** Wrap and send a group key frame to each recipient. */
    private suspend fun shareGroupKey(
        conversationId: String,
        distributionBase64: String,
        memberUserIds: List<String>,
    ) {
        // Frames are sent one at a time, each with its own clientMessageId. If a send throws, the
        // frames already sent stay sent and the rest are not sent.
        val wire = crypto.distributeGroupKey(conversationId, distributionBase64, memberUserIds)
        for (m in wire) {
            chat.sendMessage(
                conversationId,
                MessageCreate(
                    clientMessageId = newId(),
                    ciphertext = m.ciphertext,
                    encryptionVersion = FrameVersion.GROUP_KEY,
                    senderDeviceId = ownDeviceId(),
                ),
            )
        }
    }

    /** Current members; the server also lists those who left or were removed. */
    suspend fun listMembers(conversationId: String): List<MemberRead> =
        chat.listMembers(conversationId).filter { it.leftAt == null }

    /** Distinct active members other than the caller (recipients for key frames). */
    private suspend fun otherMembers(conversationId: String): List<String> =
        chat.listMembers(conversationId)
            .filter { it.leftAt == null && it.userId != ownUserId() }
            .map { it.userId }
            .distinct()

    // --------------------------------------------------------------- helpers

    private suspend fun <T> withCrypto(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }

    private suspend fun cacheConversation(conv: ConversationResponse) {
        dao.upsertConversation(conv.toEntity())
    }

    private fun MessageRead.toEntity(plaintext: String): MessageEntity = MessageEntity(
        id,
        conversationId,
        senderDeviceId,
        senderUserId,
        clientMessageId,
        ciphertext,
        encryptionVersion,
        plaintext,
        createdAt,
    )

    private fun ConversationResponse.toEntity(): ConversationEntity = ConversationEntity(
        id,
        type,
        name,
        peer?.id,
        peer?.email,
        unreadCount,
        createdAt,
        updatedAt,
    )

    private fun newId() = UUID.randomUUID().toString()

    private companion object {
        const val KEY_FRAME_MARKER = ""
    }
}
