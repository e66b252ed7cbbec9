/*
 * Exercises the chat layer against a locally started backend process. Each test builds parties
 * with their own app container, drives them through repository, crypto, realtime or API calls, and
 * checks the outcome. Suspend calls go through io, which blocks the test thread on Dispatchers.IO.
 * status turns an expected ApiException into its HTTP status. The event-parsing test needs no
 * party: it calls the private parseEvent by reflection on a ChatRealtime that is never started.
 */
package com.fentato.phone

import androidx.test.core.app.ApplicationProvider
import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.chat.ChatEvent.*
import com.fentato.phone.data.chat.ChatEvent
import com.fentato.phone.data.chat.ChatRealtime
import com.fentato.phone.data.crypto.CryptoManagerException
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.presentation.NewChatViewModel
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.ChatParty
import com.fentato.phone.testing.email
import com.fentato.phone.data.crypto.CryptoManager
import com.fentato.phone.data.crypto.CryptoTransport
import com.fentato.phone.data.crypto.InMemoryLocalIdentityStore
import com.fentato.phone.data.crypto.PrekeyPoolUploadRequest
import com.fentato.phone.data.crypto.RoomChatProtocolStores
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.whispersystems.libsignal.NoSessionException
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.state.IdentityKeyStore.Direction.RECEIVING
import org.whispersystems.libsignal.util.KeyHelper
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the chat jobs: repository cache, key frames, frame parsing, events, URLs and errors. */
@RunWith(HostRunner::class)
class ChatRulesTest {
    private val app = ApplicationProvider.getApplicationContext<FentatoApp>()
    /**
     * keys is passed straight to ChatParty; the repository test uses keys = false so that its own
     * code has to publish the device's keys.
     */
    private fun party(tag: String, keys: Boolean = true) = ChatParty(app, email(tag), keys)
    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    /**
     * Runs the block expecting it to throw and returns the ApiException's status; if the block
     * succeeds or throws anything else, the cast fails and the test errors instead of passing.
     */
    private fun status(block: suspend () -> Unit) = (runCatching { io(block) }.exceptionOrNull() as ApiException).status

    /**
     * Runs before each test; Backend.start with no token lifetime returns at once while the
     * recorded process is alive, so accounts from earlier tests stay on the same server.
     */
    @Before fun backend() = Backend.start()

    @Test
    fun repositoryCachesTextAndAppliesEachKeyFrameOnce() {
        val a = party("r1a", keys = false) // a new device: creating the group publishes its keys first
        val b = party("r1b")
        val g = a.repo { createGroup("g", listOf(b.id)).id }
        a.send(g, "one")
        // With limit = 1 only the newest message, the text, is fetched and the key frame before it
        // is not, so b cannot decrypt it yet; leaving it out of the cache lets the full load below
        // still decrypt it.
        assertEquals(emptyList<Any>(), b.repo { loadMessages(g, limit = 1) }) // text before its key: skipped, not cached
        assertEquals(listOf("one"), b.texts(g)) // the key frame is applied and hidden, the text decrypted
        assertEquals(listOf("one"), b.texts(g)) // from the cache (a second decryption would fail)
        // a sees its own text marked as mine, and the key frame it sent for the group does not
        // show up as a message.
        assertEquals(listOf("one" to true), a.repo { loadMessages(g) }.map { it.text to it.isMine }) // own frame hidden
    }

    @Test
    fun cryptoParsesKeyFramesAndRejectsOneDeliveredToAnotherConversation() {
        val a = party("r2a")
        val b = party("r2b")
        val (ca, cb) = a.c.cryptoManager to b.c.cryptoManager
        // Encrypts raw bytes directly to b, so b receives a validly encrypted payload whose inner
        // layout the test chooses.
        val frame = { bytes: ByteArray -> io { ca.encryptDirectTo(b.id, bytes) }.ciphertext }
        // Expects decodeGroupFrame on b to throw CryptoManagerException for the given conversation
        // and version, and returns the message so each case can check its reason.
        val failure = { ct: String, conv: String, v: Int ->
            assertThrows(CryptoManagerException::class.java) { io { cb.decodeGroupFrame(conv, a.deviceId, v, ct) } }.message!!
        }
        // Two bytes are too few to hold a frame.
        assertTrue(failure(frame(byteArrayOf(0, 0)), "x", 3).contains("too short"))
        // A longer frame passes the size check but its declared length disagrees with the bytes
        // that follow.
        assertTrue(failure(frame(byteArrayOf(0, 0, 0, 9, 65)), "x", 3).contains("length mismatch"))
        // One recipient gives exactly one encrypted key message, which single() enforces.
        val key = io { ca.distributeGroupKey("g1", ca.newGroupKeyDistribution("g1"), listOf(b.id)) }.single()
        // A key made for g1 but decoded as if it came in g2 is refused, naming the conversation it
        // arrived in.
        assertTrue(failure(key.ciphertext, "g2", 3).contains("delivered to g2"))
        val hi = io { ca.encryptGroup("g1", "hi") }
        // Because the key was refused under g2, b never stored it, so a's g1 text has no session
        // to decrypt with.
        assertThrows(NoSessionException::class.java) { io { cb.decodeGroupFrame("g1", a.deviceId, 2, hi) } } // nor installed under g1
        // An empty ciphertext is refused before any decryption.
        assertTrue(failure("", "g1", 1).contains("Not a group frame"))
        // b keeps a's identity from their session and refuses another key for a's device
        val pins = RoomChatProtocolStores(b.c.chatCryptoDb.chatCryptoDao(), InMemoryLocalIdentityStore())
        val aDevice = SignalProtocolAddress(a.deviceId, 1)
        val aKey = io { b.transport.userDeviceCrypto(a.id) }.items.single().identityPublicKey
        // The identity b saved for a's device matches the key the server publishes for a.
        assertEquals(aKey, Base64.getEncoder().encodeToString(io { pins.getIdentity(aDevice) }!!.serialize()))
        // Any other identity key for that same device is rejected when receiving.
        assertFalse(io { pins.isTrustedIdentity(aDevice, KeyHelper.generateIdentityKeyPair().publicKey, RECEIVING) })
    }

    @Test
    fun prekeyTopUpWhoseUploadFailedIsRetriedByTheNextCall() {
        val a = party("r6a", keys = false)
        var offline = true
        // Delegates every call to the real transport except the prekey upload, which throws while
        // offline is true.
        val transport = object : CryptoTransport by a.transport {
            override suspend fun uploadPrekeyPool(deviceId: String, request: PrekeyPoolUploadRequest) =
                if (offline) throw IOException("offline") else a.transport.uploadPrekeyPool(deviceId, request)
        }
        val identity = InMemoryLocalIdentityStore().apply { setForTest(KeyHelper.generateIdentityKeyPair(), 7) }
        // A separate CryptoManager over a's database lets the test control both its transport and
        // its identity.
        val crypto = CryptoManager(RoomChatProtocolStores(a.c.chatCryptoDb.chatCryptoDao(), identity), transport) { a.deviceId }
        // The failed upload surfaces as an IOException rather than being swallowed.
        assertThrows(IOException::class.java) { io { crypto.topUpPrekeysIfNeeded() } }
        offline = false
        io { crypto.topUpPrekeysIfNeeded() }
        // The party was made with keys = false, so the 20 prekeys the server holds for the device
        // come from the retried top-up.
        assertEquals(20, a.drainPrekeys(a.deviceId))
    }

    @Test
    fun realtimeSignedOutAndStraightBackInKeepsOneSocket() {
        val a = party("r7a")
        val b = party("r7b")
        val direct = b.direct(a.id)
        val rt = a.c.chatRealtime
        val created = java.util.concurrent.atomic.AtomicInteger()
        runBlocking(Dispatchers.IO) {
            // The collector starts before the socket, so a MessageCreated from either socket is
            // counted.
            val job = launch { rt.events.collect { if (it is MessageCreated) created.incrementAndGet() } }
            rt.start()
            withTimeout(10_000) { rt.connected.first { it } }
            rt.stop()
            // Starting again before the old close is reported must leave a single live socket.
            rt.start() // before the old socket's close comes back
            withTimeout(10_000) { rt.connected.first { it } }
            // Gives the new socket time to settle before b sends.
            delay(1_000)
            b.send(direct, "once")
            // Leaves time for a duplicate delivery to arrive if a second socket were still open.
            delay(1_500)
            rt.stop()
            job.cancel()
        }
        // Exactly one event: a leftover socket would have counted the message twice.
        assertEquals(1, created.get())
    }

    @Test
    fun realtimeParsesEventsAndDropsMalformedOnes() {
        // Never started, so the URL is not contacted; only the parser and the events flow are
        // used.
        val rt = ChatRealtime("http://127.0.0.1/", app.container.tokenStore, { "d" }, Json { ignoreUnknownKeys = true })
        val parse = ChatRealtime::class.java.getDeclaredMethod("parseEvent", String::class.java).apply { isAccessible = true }
        val got = mutableListOf<ChatEvent>()
        runBlocking {
            // UNDISPATCHED starts collecting at once, before the first parseEvent runs, so early
            // events reach the collector.
            val job = launch(start = CoroutineStart.UNDISPATCHED) { rt.events.collect { got += it } }
            // Of these ten inputs, six become events: the message without a conversation id, the
            // JSON array, the non-JSON text and the typing event produce none.
            listOf("""{"type":"connected"}""", """{"type":"message.created","message_id":"m"}""", "[1]", "no json",
                """{"type":"message.created","conversation_id":"c","message_id":"m","sender_user_id":"u","sender_device_id":"d"}""",
                """{"type":"typing","conversation_id":"c"}""", """{"type":"read.updated","conversation_id":"c"}""",
                """{"type":"conversation.updated","conversation_id":"c","name":null}""",
                """{"type":"conversation.member_added","conversation_id":"c","user_id":"u"}""",
                """{"type":"conversation.member_removed","conversation_id":"c","user_id":"u"}""",
            ).forEach { parse.invoke(rt, it) }
            // Waits for the six expected events rather than a fixed delay; the five-second timeout
            // fails the test if fewer arrive.
            withTimeout(5_000) { while (got.size < 6) yield() }
            job.cancel()
        }
        // Events keep input order, and fields missing from read.updated come out as empty strings.
        assertEquals(listOf(Connected, MessageCreated("c", "m", "u", "d"), ReadUpdated("c", "", ""),
            ConversationUpdated("c", null), MemberAdded("c", "u"), MemberRemoved("c", "u")), got)
    }

    @Test
    fun chatApiBuildsUrlsAndMapsErrorStatuses() {
        val a = party("r4a")
        // The tag carries characters that have meaning in a query string, so the search below
        // checks that they are encoded.
        val odd = party("r4+b&c=1%x") // query characters in the search term
        val api = a.c.chatApi
        // The before cursor is appended only when given, after limit.
        assertEquals("api/v1/conversations/c1/messages?limit=50&before=m9", api.messagesUrl("c1", 50, "m9"))
        assertEquals("api/v1/conversations/c1/messages?limit=20", api.messagesUrl("c1", 20, null))
        // Searching by the local part of the odd email returns exactly that user.
        assertEquals(listOf(odd.email), io { api.searchUsers(odd.email.substringBefore('@'), 20) }.map { it.email })
        // The repository accepts an empty member list, unlike the new-chat screen, giving a group
        // that only odd belongs to.
        val solo = odd.repo { createGroup("solo", emptyList()).id }
        assertEquals(404, status { api.getConversation("nope") })
        // a is not a member of solo, so reading or leaving it is forbidden rather than not found.
        assertEquals(403, status { api.getMessages(solo, 50, null) })
        assertEquals(403, status { api.leaveConversation(solo) })
        // As a member, odd gets 404 for an unknown message id, both as a page cursor and as a read
        // marker.
        assertEquals(404, status { odd.c.chatApi.getMessages(solo, 50, "nope") })
        assertEquals(404, status { odd.c.chatApi.markRead(solo, "nope") })
        // The member's leave succeeds; the call only has to not throw on the empty response.
        io { odd.c.chatApi.leaveConversation(solo) } // 204, no body
    }

    @Test
    fun newChatRefusesAGroupWithNoMemberSelected() {
        val a = party("r5a")
        val vm = NewChatViewModel(a.c)
        // With no members selected, tryCreateGroup returns null instead of a conversation.
        assertNull(runBlocking { vm.tryCreateGroup("Nobody") })
        assertEquals("Select at least one member to share the group with", vm.error.value)
        // Nothing reached the server: a has no conversations.
        assertTrue(a.repo { listConversations() }.isEmpty())
    }
}
