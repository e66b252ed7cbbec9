package com.fentato.phone

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.AnnotatedString
import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.chat.ChatRealtime
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.*
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import java.time.Duration
import okhttp3.WebSocket
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat jobs through MainActivity, with the other parties on their own devices (testing/ChatParties.kt). */
@OptIn(ExperimentalTestApi::class)
@RunWith(HostRunner::class)
class ChatJobsTest {
    /** A queued dispatcher for effects, so they resume on the main thread as AndroidUiDispatcher does. */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val app get() = rule.activity.application as FentatoApp
    private val me get() = app.container.authSession.userOrNull()!!.id

    @Before fun backend() = Backend.start()
    @After fun stopLive() = app.container.chatRealtime.stop()

    /** Signs the app in as a new user (the app's own register use case) and waits for home. */
    private fun signIn(tag: String): String = email(tag).also {
        runBlocking { app.container.registerUser(it, PASSWORD) }
        rule.waitForText("Chats")
    }

    private fun row(title: String, count: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(title) and hasText(count)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun conversationsShowTitlesUnreadCountsAndRefreshLive() {
        signIn("j10a")
        runBlocking { app.container.chatRepository.ensureInitialized() } // the app has chatted before
        val b = ChatParty(app, email("j10b"))
        val c = ChatParty(app, email("j10c"))
        val direct = b.direct(me)
        b.send(direct, "hi"); b.send(direct, "there")
        c.repo { createGroup("Weekend", listOf(me, b.id)) }
        rule.chats()
        row(b.email, "2")
        rule.waitForText("Weekend")
        b.send(direct, "again")
        row(b.email, "3")
        rule.tap("New chat")
        rule.waitForText("Search contacts by email…")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the results stay in view under an error
    fun newChatSearchesOpensDirectChatAndCreatesGroup() {
        signIn("j11a")
        val tag = email("j11").substringBefore('@')
        val b = ChatParty(app, "$tag-b@fentato.test")
        val c = ChatParty(app, "$tag-c@fentato.test")
        val d = ChatParty(app, "$tag-d@fentato.test", keys = false) // never used chat: no device keys
        allowMainThreadDb(app.container.chatCryptoDb)
        rule.chats()
        rule.tap("New chat")
        val type = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsActions.SetText].action!!
        val pause = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        type(AnnotatedString("$tag-")); pause() // its search goes out after the pause...
        type(AnnotatedString("$tag-d")); pause() // ...and the next key cancels it before its answer is in
        rule.waitForText(d.email)
        rule.onNodeWithText("cancelled", substring = true).assertDoesNotExist()
        rule.tap(d.email)
        rule.clickEnabled("Message")
        rule.waitForText("Direct")
        rule.onNodeWithText(d.email).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("The other device isn't registered yet — try again.")
        rule.waitFor(hasContentDescription("Back")).performClick() // home: the picker is not kept under the chat
        rule.chats()
        rule.tap("New chat")
        rule.waitFor(hasSetTextAction()).performTextInput(tag)
        rule.waitForText(c.email)
        rule.tap(d.email)
        rule.tap(c.email)
        rule.waitFor(hasSetTextAction() and hasText("Group name")).performTextInput("Crew")
        rule.clickEnabled("Create group")
        rule.waitForText("Peer has no registered active device yet") // d has no keys for the group key
        rule.tap(d.email)
        rule.tap(b.email)
        rule.clickEnabled("Create group")
        rule.waitForText("Group · 3 members")
        rule.onNodeWithText("Crew").assertExists()
        val group = b.repo { listConversations() }.single { it.name == "Crew" }.id
        assertEquals(listOf(3, 3), b.raw(group).map { it.encryptionVersion }) // the group key, to b and to c
        rule.waitFor(hasContentDescription("Back")).performClick()
        rule.chats()
        rule.tap("New chat")
        rule.waitFor(hasSetTextAction()).performTextInput("$tag-b")
        rule.tap(b.email)
        Backend.stop() // the server goes away
        rule.clickEnabled("Message")
        rule.waitForText("Failed to connect", substring = true)
        app.container.authSession.logout() // signed out while the server is away: no live socket retries
        rule.waitForText("Create account")
        Backend.start() // up again (empty) before the next test's app starts
    }


    @Test
    fun chatDecryptsHistoryMarksReadSendsLoadsOlderAndDeletesLocally() {
        signIn("j12a")
        val b = ChatParty(app, email("j12b"))
        val direct = b.direct(me)
        rule.chats()
        rule.tap(b.email)
        rule.send("hello from the app")
        assertEquals(listOf("hello from the app"), b.texts(direct)) // b decrypts what the app sent
        rule.waitFor(hasContentDescription("Back")).performClick()
        rule.chats()
        repeat(55) { b.send(direct, "b$it") }
        row(b.email, "55")
        rule.tap(b.email)
        rule.waitForText("b54") // the newest page of 50, decrypted: b5..b54
        rule.onNodeWithText("b4").assertDoesNotExist()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.tap("Load older")
        rule.waitGone("Load older")
        rule.onNodeWithText("hello from the app").assertIsDisplayed() // the list stays with what it loaded
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.waitForText("hello from the app") // the app's own, from its cache
        rule.onNodeWithText("b0").assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(56)
        rule.waitFor(hasText("b54")).performTouchInput { longClick() }
        rule.tap("Delete")
        rule.waitGone("b54")
        rule.waitFor(hasContentDescription("Back")).performClick()
        rule.chats()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(b.email) and hasText("55")).fetchSemanticsNodes().isEmpty() } // read
        rule.tap(b.email)
        rule.waitForText("b53")
        rule.onNodeWithText("b54").assertDoesNotExist() // deleted on this device only
        assertEquals("b54", b.texts(direct).last())
    }

    @Test
    fun groupMessagesUseGroupKeysAndDetailsRenameRemoveAndLeave() {
        signIn("j12g")
        val b = ChatParty(app, email("j12b"))
        val c = ChatParty(app, email("j12c"))
        val group = runBlocking { app.container.chatRepository.createGroup("Crew", listOf(b.id, c.id)) }.id
        rule.chats()
        rule.tap("Crew")
        rule.waitForText("Group · 3 members")
        rule.send("to all")
        assertEquals(listOf(3, 3, 2), b.raw(group).map { it.encryptionVersion }) // the key to b and c, then the text
        assertEquals(listOf("to all"), b.texts(group))
        assertEquals(listOf("to all"), c.texts(group))
        c.send(group, "from c") // c's own key first, then its text
        rule.waitForText("from c")
        assertEquals(listOf("to all", "from c"), b.texts(group))
        rule.waitFor(hasContentDescription("Group details")).performClick()
        rule.tap("Rename")
        rule.waitFor(hasSetTextAction() and hasText("Group name")).performTextReplacement("Crew 2")
        rule.clickEnabled("Save")
        rule.waitForText("Crew 2")
        assertEquals("Crew 2", b.repo { getConversation(group) }.name)
        rule.onAllNodes(hasContentDescription("Remove member"))[1].performClick() // rows: the app (admin), b, c
        rule.waitGone(c.email)
        rule.tap("Close")
        rule.waitForText("Group · 2 members")
        val mine = { b.raw(group).count { it.senderUserId == me && it.encryptionVersion == 3 } }
        rule.waitUntil(15_000) { mine() == 3 } // a fresh key, for b only
        rule.send("after removal")
        assertEquals("after removal", b.texts(group).last())
        assertEquals(403, runCatching { c.texts(group) }.exceptionOrNull().let { (it as ApiException).status })
        rule.waitFor(hasContentDescription("Group details")).performClick()
        rule.tap("Leave")
        rule.waitUntil(15_000) { b.repo { listMembers(group) }.none { it.userId == me } }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: Home (it does not scroll) shows Sign out
    fun liveEventsReachTheOpenChatReconnectAfterADropAndStopOnSignOut() {
        signIn("j13a")
        val live = app.container.chatRealtime
        val b = ChatParty(app, email("j13b"))
        val direct = b.direct(me)
        rule.chats()
        rule.waitForText("Live")
        rule.tap(b.email)
        rule.send("ping")
        b.send(direct, "live one")
        rule.waitForText("live one") // in the open chat, without reopening it
        val socket = ChatRealtime::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val dropped = socket.get(live) as WebSocket
        dropped.cancel() // the connection drops
        rule.waitUntil(15_000) { live.connected.value && socket.get(live).let { it != null && it !== dropped } }
        b.send(direct, "after the drop")
        rule.waitForText("after the drop")
        rule.waitFor(hasContentDescription("Back")).performClick()
        rule.tap("Home")
        rule.tap("Sign out")
        rule.waitForText("Create account")
        rule.waitUntil(15_000) { !live.connected.value && socket.get(live) == null }
    }
}
