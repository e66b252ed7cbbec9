package com.fentato.phone

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withContext
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith

/** Keys on first use and the deep link: the app launched (and relaunched) by the test, as the system would. */
@OptIn(ExperimentalTestApi::class)
@RunWith(HostRunner::class)
class ChatDeviceTest {
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<FentatoApp>()
    private val me get() = app.container.authSession.userOrNull()!!.id

    @Before fun backend() = Backend.start()
    @After fun stopLive() = app.container.chatRealtime.stop()

    private fun register(tag: String) = email(tag).also { runBlocking { app.container.registerUser(it, PASSWORD) } }


    @Test
    fun keysArePublishedOnFirstUseToppedUpAndKeptAcrossARestart() {
        register("j14a")
        val b = ChatParty(app, email("j14b"))
        val direct = b.direct(me)
        val keys = { runBlocking { b.transport.userDeviceCrypto(me).items } }
        assertTrue(keys().isEmpty())
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.chats()
        rule.tap(b.email)
        rule.send("first")
        val myDevice = runBlocking { app.container.serverDeviceId.resolve() }
        assertEquals(myDevice to 1, keys().single().let { it.deviceId to it.keyVersion })
        assertEquals(listOf("first"), b.texts(direct))
        assertEquals(19, b.drainPrekeys(b.deviceId)) // the app built its session from b's bundle and one prekey
        // 16 of the app's 20 one-time prekeys used up, as 16 new sessions would: the next use tops the pool up
        val dao = app.container.chatCryptoDb.chatCryptoDao()
        runBlocking { withContext(Dispatchers.IO) { (1..16).forEach { dao.deletePreKey(it) } } }
        rule.send("second")
        assertEquals(40, b.drainPrekeys(myDevice))
        b.send(direct, "reply one")
        rule.waitForText("reply one")

        scenario.close() // the process ends; a new one builds a new container over the same storage
        app.container.chatRealtime.stop()
        val restarted = AppContainer(app, BuildConfig.API_BASE_URL)
        FentatoApp::class.java.getDeclaredMethod("setContainer", AppContainer::class.java)
            .apply { isAccessible = true }.invoke(app, restarted)
        restarted.start()
        b.send(direct, "reply two")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.chats()
        rule.tap(b.email)
        rule.waitForText("reply two") // decrypted with the session kept in Room
        listOf("first", "second", "reply one").forEach { rule.onNodeWithText(it).assertExists() }
        rule.send("after restart")
        assertEquals("after restart", b.texts(direct).last())
        assertEquals(1, keys().single().keyVersion) // the same identity, not published again
        scenario.close()
    }

    @Test
    fun deepLinkOpensTheChatOnceSignedInAndNotAgain() {
        val mine = register("j22a")
        val b = ChatParty(app, email("j22b"))
        val direct = b.direct(me)
        app.container.authSession.logout()
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONVERSATION_ID, direct),
        )
        val signIn = {
            rule.waitFor(hasSetTextAction() and hasText("Email")).performTextInput(mine)
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(PASSWORD)
            rule.waitFor(hasText("Sign in") and hasClickAction()).performClick()
        }
        val inChat = hasContentDescription("Send")
        val settled = { rule.mainClock.advanceTimeBy(2_000) }
        signIn()
        rule.waitFor(inChat)
        rule.waitForText(b.email)
        app.container.authSession.logout()
        signIn()
        rule.waitForText("Chats") // home: the link was used once
        settled()
        rule.onNode(inChat).assertDoesNotExist()
        scenario.recreate() // a rotation does not open it again
        settled()
        rule.onNode(inChat).assertDoesNotExist()
        rule.chats()
        rule.tap(b.email)
        rule.waitFor(inChat)
        scenario.recreate() // and keeps an open chat on screen
        settled()
        rule.onNode(inChat).assertExists()
        scenario.close()
    }
}
