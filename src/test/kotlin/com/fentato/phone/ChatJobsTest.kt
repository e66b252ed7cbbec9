package com.fentato.phone

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.ChatParty
import com.fentato.phone.testing.PASSWORD
import com.fentato.phone.testing.email
import com.fentato.phone.testing.allowMainThreadDb
import com.fentato.phone.testing.clickEnabled
import com.fentato.phone.testing.tap
import com.fentato.phone.testing.waitFor
import com.fentato.phone.testing.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J10–J13 through MainActivity, with the other parties on their own devices (testing/ChatParties.kt). */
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
    fun j10ConversationsShowTitlesUnreadCountsAndRefreshLive() {
        signIn("j10a")
        runBlocking { app.container.chatRepository.ensureInitialized() } // the app has chatted before
        val b = ChatParty(app, email("j10b"))
        val c = ChatParty(app, email("j10c"))
        val direct = b.direct(me)
        b.send(direct, "hi"); b.send(direct, "there")
        c.repo { createGroup("Weekend", listOf(me, b.id)) }
        rule.tap("Chats")
        row(b.email, "2")
        rule.waitForText("Weekend")
        b.send(direct, "again")
        row(b.email, "3")
        rule.tap("New chat")
        rule.waitForText("Search contacts by email…")
    }

    @Test
    fun j11NewChatSearchesOpensDirectChatAndCreatesGroup() {
        signIn("j11a")
        val tag = email("j11").substringBefore('@')
        val b = ChatParty(app, "$tag-b@fentato.test")
        val c = ChatParty(app, "$tag-c@fentato.test")
        val d = ChatParty(app, "$tag-d@fentato.test", keys = false) // never used chat: no device keys
        allowMainThreadDb(app.container.chatCryptoDb)
        rule.tap("Chats")
        rule.tap("New chat")
        rule.onNode(hasSetTextAction()).performTextInput("$tag-d")
        rule.waitForText(d.email)
        rule.tap(d.email)
        rule.clickEnabled("Message")
        rule.waitForText("Direct")
        rule.onNodeWithText(d.email).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("The other device isn't registered yet — try again.")
        rule.waitFor(hasContentDescription("Back")).performClick() // back to the picker, d still selected
        rule.waitFor(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(tag)
        rule.waitForText(c.email)
        rule.tap(d.email)
        rule.tap(b.email)
        rule.tap(c.email)
        rule.waitFor(hasSetTextAction() and hasText("Group name")).performTextInput("Crew")
        rule.clickEnabled("Create group")
        rule.waitForText("Group · 3 members")
        rule.onNodeWithText("Crew").assertExists()
        val group = b.repo { listConversations() }.single { it.name == "Crew" }.id
        assertEquals(listOf(3, 3), b.raw(group).map { it.encryptionVersion }) // the group key, to b and to c
    }
}
