package com.fentato.phone.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.room.RoomDatabase
import com.fentato.phone.AppContainer
import com.fentato.phone.BuildConfig
import com.fentato.phone.data.auth.TokenStore
import com.fentato.phone.data.chat.ChatRepository
import com.fentato.phone.data.crypto.RetrofitCryptoTransport
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking

const val PASSWORD = "secret-pass-1"

/** A fresh email; [tag] makes it easy to search for. */
fun email(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@fentato.test"

/** A second phone's storage: its preferences and databases get their own names. */
private class DeviceContext(base: Context, private val tag: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("${tag}_$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("${tag}_$name")
}

private class MemoryTokens : TokenStore {
    private var pair: Pair<String, String>? = null
    override fun save(accessToken: String, refreshToken: String) { pair = accessToken to refreshToken }
    override fun accessToken() = pair?.first
    override fun refreshToken() = pair?.second
    override fun hasTokens() = pair != null
    override fun clear() { pair = null }
}

/**
 * The other party of a chat: a second user signed in on a second device, running the app's own
 * AppContainer (auth, ChatRepository, CryptoManager, Room) with its own storage. With [keys] it
 * publishes its keys first, as the app does on first use.
 */
class ChatParty(app: Context, val email: String, keys: Boolean = true) {
    val c = AppContainer(DeviceContext(app, "p" + UUID.randomUUID().toString().take(8)), BuildConfig.API_BASE_URL, MemoryTokens())
    val id: String
    val deviceId: String
    val transport by lazy { RetrofitCryptoTransport(c.networkClient.rawService, c.json, c.serverDeviceId) }

    init {
        repo { c.registerUser(email, PASSWORD); if (keys) ensureInitialized() }
        id = c.authSession.userOrNull()!!.id
        deviceId = repo { c.serverDeviceId.resolve() }
    }

    fun <T> repo(block: suspend ChatRepository.() -> T): T = runBlocking { c.chatRepository.block() }
    fun direct(userId: String) = repo { startDirectChat(userId).id }
    fun send(conversationId: String, text: String) = repo { sendText(conversationId, text) }
    fun texts(conversationId: String) = repo { loadMessages(conversationId, limit = 200).map { it.text } }
    /** The server's rows, ciphertext only. */
    fun raw(conversationId: String) = runBlocking { c.chatApi.getMessages(conversationId, 200, null).items }
    /** Takes one-time prekeys of [deviceId] out of the server's pool until it is empty; returns how many. */
    fun drainPrekeys(deviceId: String) = runBlocking { var n = 0; while (transport.randomPrekey(deviceId) != null) n++; n }
}

/**
 * Compose ui-test 1.7 keeps coroutines started from a screen (rememberCoroutineScope) on its own
 * interceptor even inside withContext(Dispatchers.IO), as its key differs from a dispatcher's; so in
 * these tests the repository's crypto work started from a screen runs on the main thread. Room is
 * told to allow that here (on a device the work runs on Dispatchers.IO).
 */
fun allowMainThreadDb(db: RoomDatabase) = RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries")
    .run { isAccessible = true; setBoolean(db, true) }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for one node matching [m] (effects run queued, so state can lag a frame behind a click). */
fun ComposeTestRule.waitFor(m: SemanticsMatcher, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    return onNode(m)
}

fun ComposeTestRule.clickEnabled(text: String) = waitFor(hasText(text) and isEnabled()).performClick()
fun ComposeTestRule.tap(text: String) = waitFor(hasText(text)).performClick()
/** The Chats tab, once Home (whose recent chats show the same titles) has left the screen. */
fun ComposeTestRule.chats() { tap("Chats"); waitGone("Signed in as") }

/** Types [text] into the chat's composer, sends it and waits for its bubble. */
fun ComposeTestRule.send(text: String) {
    waitFor(hasSetTextAction()).performTextInput(text)
    waitFor(hasContentDescription("Send") and isEnabled()).performClick()
    waitForText(text)
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
